/*
 * Compose pieces for the admin screens. Row cards for users, providers and models highlight the
 * selected item, and editors pass their fields to section contents; there are also dashboard,
 * refresh, error and footer pieces. The functions here keep no state of their own. Values come in
 * as parameters and every change goes out through callbacks, with callbackState turning each value
 * and callback pair into the MutableState the section contents take.
 */
package com.welvaza.ai.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.welvaza.ai.R
import com.welvaza.ai.domain.model.AdminDashboard
import com.welvaza.ai.domain.model.AdminModel
import com.welvaza.ai.domain.model.AdminProvider
import com.welvaza.ai.domain.model.AdminSettingsBundle
import com.welvaza.ai.domain.model.FileJob
import com.welvaza.ai.domain.model.SessionUser
import com.welvaza.ai.presentation.viewmodel.AdminUiState
import java.util.Locale

/** A MutableState whose value is [current] and whose writes go to [onChange]. */
internal fun <T> callbackState(current: T, onChange: (T) -> Unit): MutableState<T> = object : MutableState<T> {
    // Reads always return the value captured when the state was made, and a write only calls
    // onChange; the new value appears once the caller stores it and passes it back on the next
    // composition.
    override var value: T
        get() = current
        set(newValue) = onChange(newValue)
    // Destructuring as (value, setter) gives the captured value and the callback itself, matching
    // MutableState's component pair.
    override fun component1(): T = current
    override fun component2(): (T) -> Unit = onChange
}

/** A row card that selects its item when tapped; the selected one has the primary container colour. */
@Composable
private fun SelectableCard(selected: Boolean, onClick: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // onClick makes the whole card tappable; the container colour is the only mark of selection.
    Card(
        onClick = onClick,
        shape = RoundedCornerShape(24.dp),
        modifier = Modifier.fillMaxWidth(),
        colors = if (selected) CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer) else CardDefaults.cardColors(),
    ) {
        // Content runs in a column with the same 18 dp padding and 12 dp spacing as the other
        // admin cards.
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
    }
}

@Composable
internal fun AdminSectionTabItem(section: AdminSection, currentSection: AdminSection, onClick: () -> Unit) {
    // Selected when section equals currentSection; a tap only calls onClick, so the caller must
    // move currentSection for the highlight to change.
    FilterChip(
        selected = section == currentSection,
        onClick = onClick,
        label = { Text(section.label) },
    )
}

@Composable
internal fun OverviewDashboard(dashboard: AdminDashboard) {
    Card(shape = RoundedCornerShape(24.dp), modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.admin_overview), style = MaterialTheme.typography.titleMedium)
            Text("Всего пользователей: ${dashboard.totalUsers}")
            Text("Premium-пользователей: ${dashboard.activePremiumUsers}")
            Text("Задач сегодня: ${dashboard.jobsToday}")
            Text(stringResource(R.string.admin_failed_job_prefix) + ": ${dashboard.failedJobs}")
            Text("Токенов сегодня: ${dashboard.tokensToday}")
            // Bytes become megabytes by dividing by 1024 twice, shown with one decimal and
            // Locale.ROOT so the separator is always '.': 5,242,880 bytes shows as "5.0 MB",
            // 1,572,864 as "1.5 MB".
            Text("Хранилище: " + String.format(Locale.ROOT, "%.1f MB", dashboard.storageUsedBytes / (1024.0 * 1024.0)))
        }
    }
}

@Composable
internal fun OverviewRefresh(onRefresh: () -> Unit, state: AdminUiState) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Button(onClick = onRefresh, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.admin_refresh))
        }
        // The progress line shows while data is loading or an admin action runs; the refresh
        // button stays enabled in both cases.
        if (state.loading || state.actionRunning) {
            Text(stringResource(R.string.admin_applying), color = MaterialTheme.colorScheme.primary)
        }
    }
}

@Composable
internal fun OverviewError(message: String) {
    Text(message, color = MaterialTheme.colorScheme.error)
}

@Composable
internal fun OverviewFooter(onBack: () -> Unit) {
    TextButton(onClick = onBack) {
        Text(stringResource(R.string.back_to_app))
    }
}

@Composable
internal fun UserRow(
    user: SessionUser,
    selectedUserId: String,
    onSelect: (SessionUser) -> Unit,
    onToggleBlocked: () -> Unit,
    onSetPlan: (String) -> Unit,
) {
    // The card is highlighted when its id equals selectedUserId, and a tap on it passes this user
    // to onSelect.
    SelectableCard(user.id == selectedUserId, onClick = { onSelect(user) }) {
        Text(user.email, style = MaterialTheme.typography.titleMedium)
        Text("Роль: ${user.role} • Тариф: ${user.plan}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(if (user.isBlocked) "Заблокирован" else "Активен")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The label follows the current blocked flag; the chip only reports the tap, so the
            // text changes once a new user object arrives.
            AssistChip(
                onClick = onToggleBlocked,
                label = { Text(stringResource(if (user.isBlocked) R.string.admin_unblock else R.string.admin_block)) },
            )
            // The plan is sent as the literal string "premium" or "free".
            AssistChip(onClick = { onSetPlan("premium") }, label = { Text(stringResource(R.string.admin_set_premium)) })
            AssistChip(onClick = { onSetPlan("free") }, label = { Text(stringResource(R.string.admin_set_free)) })
        }
    }
}

@Composable
internal fun UserEditor(
    user: SessionUser,
    role: String, onRoleChange: (String) -> Unit,
    plan: String, onPlanChange: (String) -> Unit,
    subscriptionStatus: String, onSubscriptionStatusChange: (String) -> Unit,
    subscriptionProvider: String, onSubscriptionProviderChange: (String) -> Unit,
    subscriptionId: String, onSubscriptionIdChange: (String) -> Unit,
    dailyFiles: String, onDailyFilesChange: (String) -> Unit,
    dailyTokens: String, onDailyTokensChange: (String) -> Unit,
    maxSize: String, onMaxSizeChange: (String) -> Unit,
    actionRunning: Boolean,
    onSave: (SessionUser) -> Unit,
) {
    Card(shape = RoundedCornerShape(24.dp), modifier = Modifier.fillMaxWidth()) {
        // Each value and its callback become a MutableState through callbackState, so the section
        // editor reads and writes states while the caller still owns the values.
        UsersSectionEditor(
            user = user,
            roleState = callbackState(role, onRoleChange),
            planState = callbackState(plan, onPlanChange),
            subscriptionStatusState = callbackState(subscriptionStatus, onSubscriptionStatusChange),
            subscriptionProviderState = callbackState(subscriptionProvider, onSubscriptionProviderChange),
            subscriptionIdState = callbackState(subscriptionId, onSubscriptionIdChange),
            dailyFilesState = callbackState(dailyFiles, onDailyFilesChange),
            dailyTokensState = callbackState(dailyTokens, onDailyTokensChange),
            maxSizeState = callbackState(maxSize, onMaxSizeChange),
            actionRunning = actionRunning,
            onSave = onSave,
        )
    }
}

@Composable
internal fun ProviderRow(provider: AdminProvider, selectedProviderId: Int, onSelect: (AdminProvider) -> Unit, onToggleEnabled: () -> Unit) {
    SelectableCard(provider.id == selectedProviderId, onClick = { onSelect(provider) }) {
        Text(provider.displayName, style = MaterialTheme.typography.titleMedium)
        Text(provider.name, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Shows the enabled flag and whether a key is set; only the hasApiKey flag is read, so no
        // key text appears in this row.
        Text(
            (if (provider.isEnabled) "Включён" else "Выключен") + " • " +
                (if (provider.hasApiKey) "API-ключ задан" else "API-ключ не задан"),
        )
        AssistChip(
            onClick = onToggleEnabled,
            label = { Text(stringResource(if (provider.isEnabled) R.string.admin_disable_provider else R.string.admin_enable_provider)) },
        )
    }
}

@Composable
internal fun ProviderEditor(
    provider: AdminProvider?,
    name: String, onNameChange: (String) -> Unit,
    displayName: String, onDisplayNameChange: (String) -> Unit,
    baseUrl: String, onBaseUrlChange: (String) -> Unit,
    apiKey: String, onApiKeyChange: (String) -> Unit,
    enabled: Boolean, onEnabledChange: (Boolean) -> Unit,
    actionRunning: Boolean,
    onSave: (AdminProvider, String) -> Unit,
) {
    Card(shape = RoundedCornerShape(24.dp), modifier = Modifier.fillMaxWidth()) {
        // Field states come from callbackState as in UserEditor; a null provider is passed on
        // unchanged as selected.
        ProvidersSectionContent(
            selected = provider,
            name = callbackState(name, onNameChange),
            displayName = callbackState(displayName, onDisplayNameChange),
            baseUrl = callbackState(baseUrl, onBaseUrlChange),
            apiKey = callbackState(apiKey, onApiKeyChange),
            actionRunning = actionRunning,
            onSave = onSave,
            enabled = callbackState(enabled, onEnabledChange),
        )
    }
}

@Composable
internal fun ModelRow(model: AdminModel, selectedModelId: Int, onSelect: (AdminModel) -> Unit) {
    SelectableCard(model.id == selectedModelId, onClick = { onSelect(model) }) {
        Text(model.displayName, style = MaterialTheme.typography.titleMedium)
        // Shows the model's own name and its provider's display name side by side.
        Text("${model.modelName} • ${model.providerDisplayName}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(if (model.isEnabled) "Включена" else "Выключена")
        // Plans are listed comma-separated in stored order; an empty list leaves only the prefix.
        Text("Тарифы: " + model.allowedPlans.joinToString(", "))
    }
}

@Composable
internal fun ModelEditor(model: AdminModel?, form: AdminModelForm, onFormChange: (AdminModelForm) -> Unit, actionRunning: Boolean, onSave: (AdminModel) -> Unit) {
    Card(shape = RoundedCornerShape(24.dp), modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The title alone tells a new model (null) from an edit.
            Text(if (model == null) "Новая модель" else "Редактор модели", style = MaterialTheme.typography.titleMedium)
            // Each field hands onFormChange a copy of the whole form with one property changed;
            // the caller must store it and pass it back, or the edit is lost.
            PlanField("ID провайдера", form.providerId) { onFormChange(form.copy(providerId = it)) }
            PlanField("Имя модели", form.modelName) { onFormChange(form.copy(modelName = it)) }
            PlanField("Название", form.displayName) { onFormChange(form.copy(displayName = it)) }
            PlanField("Тарифы (через запятую)", form.allowedPlans) { onFormChange(form.copy(allowedPlans = it)) }
            PlanField("Множитель стоимости", form.costMultiplier) { onFormChange(form.copy(costMultiplier = it)) }
            PlanField("Приоритет", form.priority) { onFormChange(form.copy(priority = it)) }
            CapabilitySwitch("Включена", form.enabled) { onFormChange(form.copy(enabled = it)) }
            CapabilitySwitch("Текст", form.text) { onFormChange(form.copy(text = it)) }
            CapabilitySwitch("Vision", form.vision) { onFormChange(form.copy(vision = it)) }
            CapabilitySwitch("Редактирование DOCX", form.docxEdit) { onFormChange(form.copy(docxEdit = it)) }
            CapabilitySwitch("Редактирование XLSX", form.xlsxEdit) { onFormChange(form.copy(xlsxEdit = it)) }
            CapabilitySwitch("Чтение PDF", form.pdfRead) { onFormChange(form.copy(pdfRead = it)) }
            PlanField("Редактирование PDF", form.pdfEdit) { onFormChange(form.copy(pdfEdit = it)) }
            CapabilitySwitch("Редактирование изображений", form.imageEdit) { onFormChange(form.copy(imageEdit = it)) }
            PlanField("Макс. входных токенов", form.maxInputTokens) { onFormChange(form.copy(maxInputTokens = it)) }
            PlanField("Макс. выходных токенов", form.maxOutputTokens) { onFormChange(form.copy(maxOutputTokens = it)) }
            Button(onClick = { onSave(form.toDomain(model?.id)) }, modifier = Modifier.fillMaxWidth(), enabled = !actionRunning) {
                SaveButtonContent(actionRunning)
            }
        }
    }
}

@Composable
internal fun SettingsEditor(form: AdminSettingsBundle, onFormChange: (AdminSettingsBundle) -> Unit, actionRunning: Boolean, onSave: (AdminSettingsBundle) -> Unit) {
    Card(shape = RoundedCornerShape(24.dp), modifier = Modifier.fillMaxWidth()) {
        // The whole settings bundle is one state, so any write replaces the bundle through
        // onFormChange.
        SettingsSectionCardContent(callbackState(form, onFormChange), actionRunning, onSave)
    }
}

@Composable
internal fun JobRow(job: FileJob, actionRunning: Boolean, onRetry: (String) -> Unit, onDelete: (String) -> Unit) {
    Card(shape = RoundedCornerShape(24.dp), modifier = Modifier.fillMaxWidth()) {
        // Wraps the shared job card content in the same rounded card as the other admin rows.
        JobsSectionCardContent(job, actionRunning, onRetry, onDelete)
    }
}
