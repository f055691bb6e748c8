/*
 * Renders an editable admin settings form over an AdminSettingsBundle held in a MutableState that
 * the caller owns, and passes the edited bundle back through onSave. Each field reads its value
 * from form.value. On change, it writes back a new bundle made by copying only the nested section
 * it belongs to. Every edit therefore replaces the whole state and triggers recomposition. Nothing
 * is handed to the caller until the button at the end is pressed.
 */
package com.welvaza.ai.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welvaza.ai.domain.model.AdminSettingsBundle

/**
 * Extends ColumnScope, so it can only be placed inside a Column. actionRunning both disables the
 * save button and is passed on to SaveButtonContent.
 */
@Composable
internal fun ColumnScope.SettingsSectionCardContent(
    form: MutableState<AdminSettingsBundle>,
    actionRunning: Boolean,
    onSave: (AdminSettingsBundle) -> Unit
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Глобальные настройки", style = MaterialTheme.typography.titleMedium)
        // Numeric fields take the new text only when it parses as an Int, and otherwise keep the
        // old number. Typing "12a" over 12 leaves 12 shown, and clearing the field to "" brings
        // back the previous value.
        PlanField("TTL результата по умолчанию", form.value.storage.resultTtlHoursDefault.toString()) {
            form.value = form.value.copy(storage = form.value.storage.copy(resultTtlHoursDefault = it.toIntOrNull() ?: form.value.storage.resultTtlHoursDefault))
        }
        PlanField("Макс. загрузка MB", form.value.storage.maxUploadSizeMbGlobal.toString()) {
            form.value = form.value.copy(storage = form.value.storage.copy(maxUploadSizeMbGlobal = it.toIntOrNull() ?: form.value.storage.maxUploadSizeMbGlobal))
        }
        // Switches write the Boolean straight into the matching section. Storage and security
        // toggles rebuild only their own nested copy and leave the other sections as they were.
        CapabilitySwitch("Публичные ссылки", form.value.storage.publicDownloadLinksEnabled) {
            form.value = form.value.copy(storage = form.value.storage.copy(publicDownloadLinksEnabled = it))
        }
        CapabilitySwitch("Режим обслуживания", form.value.security.maintenanceMode) {
            form.value = form.value.copy(security = form.value.security.copy(maintenanceMode = it))
        }
        CapabilitySwitch("Гостевой режим", form.value.security.guestModeEnabled) {
            form.value = form.value.copy(security = form.value.security.copy(guestModeEnabled = it))
        }
        // One MIME type per line; blank lines are dropped from the list, while the text keeps them
        // as typed until the list changes, so a new line stays for the next type.
        val mimeText = remember(form.value.security.allowedMimeTypes) { mutableStateOf(form.value.security.allowedMimeTypes.joinToString("\n")) }
        // Each change stores the raw text first, so the field shows exactly what was typed. It
        // then rebuilds the list by trimming every line and dropping blank ones, so " image/png
        // \n\ntext/plain" becomes ["image/png", "text/plain"].
        OutlinedTextField(
            value = mimeText.value,
            onValueChange = {
                mimeText.value = it
                form.value = form.value.copy(security = form.value.security.copy(allowedMimeTypes = it.lines().map(String::trim).filter(String::isNotBlank)))
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("MIME-типы") }
        )
        // Billing and UI text fields store the typed string unchanged, with no trimming or format
        // check. An empty field is kept in the bundle as an empty string.
        PlanField("Цена месяц", form.value.billing.monthlyPriceDisplay) {
            form.value = form.value.copy(billing = form.value.billing.copy(monthlyPriceDisplay = it))
        }
        PlanField("Цена год", form.value.billing.yearlyPriceDisplay) {
            form.value = form.value.copy(billing = form.value.billing.copy(yearlyPriceDisplay = it))
        }
        PlanField("Checkout месяц", form.value.billing.monthlyCheckoutUrl) {
            form.value = form.value.copy(billing = form.value.billing.copy(monthlyCheckoutUrl = it))
        }
        PlanField("Checkout год", form.value.billing.yearlyCheckoutUrl) {
            form.value = form.value.copy(billing = form.value.billing.copy(yearlyCheckoutUrl = it))
        }
        PlanField("Store ID", form.value.billing.lemonStoreId) {
            form.value = form.value.copy(billing = form.value.billing.copy(lemonStoreId = it))
        }
        PlanField("Product ID", form.value.billing.lemonProductId) {
            form.value = form.value.copy(billing = form.value.billing.copy(lemonProductId = it))
        }
        PlanField("Variant ID месяц", form.value.billing.lemonVariantMonthlyId) {
            form.value = form.value.copy(billing = form.value.billing.copy(lemonVariantMonthlyId = it))
        }
        PlanField("Variant ID год", form.value.billing.lemonVariantYearlyId) {
            form.value = form.value.copy(billing = form.value.billing.copy(lemonVariantYearlyId = it))
        }
        PlanField("Webhook secret", form.value.billing.lemonSigningSecret) {
            form.value = form.value.copy(billing = form.value.billing.copy(lemonSigningSecret = it))
        }
        CapabilitySwitch("Внешний checkout Android", form.value.billing.enableExternalCheckoutForAndroid) {
            form.value = form.value.copy(billing = form.value.billing.copy(enableExternalCheckoutForAndroid = it))
        }
        CapabilitySwitch("Google Play Billing", form.value.billing.googlePlayBillingEnabled) {
            form.value = form.value.copy(billing = form.value.billing.copy(googlePlayBillingEnabled = it))
        }
        PlanField("Terms URL", form.value.ui.termsUrl) {
            form.value = form.value.copy(ui = form.value.ui.copy(termsUrl = it))
        }
        PlanField("Privacy URL", form.value.ui.privacyUrl) {
            form.value = form.value.copy(ui = form.value.ui.copy(privacyUrl = it))
        }
        // Passes the snapshot of form.value taken at click time, including any edits not yet
        // saved. While actionRunning is true the button is disabled, so no second save can be
        // started from here until the running action ends.
        Button(onClick = { onSave(form.value) }, modifier = Modifier.fillMaxWidth(), enabled = !actionRunning) {
            SaveButtonContent(actionRunning)
        }
    }
}
