/*
 * Renders an editable card for one plan's limits and capability flags. PlanRow keeps a Compose
 * state holding a working copy of the plan. It hands that state, the busy flag and the save
 * callback to PlansSectionContent, whose Content lays out one field per limit and one switch per
 * capability. Each field or switch gets a setter lambda from a top-level function that copies the
 * plan with one property changed and writes it back to the state, which recomposes the card.
 * Nothing reaches the caller until the button passes the state's current value to onSave.
 */
package com.welvaza.ai.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welvaza.ai.domain.model.AdminPlanSettings
import java.util.Locale

/**
 * Holds what one card needs for a single composition; PlanRow builds a new instance on each
 * recomposition, so it keeps no state of its own beyond planState.
 */
private class PlansSectionContent(
    private val source: AdminPlanSettings,
    private val planState: MutableState<AdminPlanSettings>,
    private val actionRunning: Boolean,
    private val onSave: (AdminPlanSettings) -> Unit
) {
    // The plan being edited, read from the state on every access.
    private val currentPlan: AdminPlanSettings
        get() = planState.value

    /**
     * Declared as a ColumnScope extension, so it can only run inside a column scope; PlanRow calls
     * it through with() inside the card's content lambda.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The title comes from source, not the edited copy, so it stays fixed while fields
            // change; Locale.ROOT makes the upper-casing independent of the device language.
            Text(source.planName.uppercase(Locale.ROOT), style = MaterialTheme.typography.titleMedium)
            // Setter lambdas are remembered against planState, so the same instance is reused
            // across recompositions until PlanRow creates a new state for a different plan.
            PlanField("Файлов в день", currentPlan.dailyFileLimit.toString(), remember(planState) { dailyFileLimitChange(planState) })
            PlanField("Токенов в день", currentPlan.dailyTokenLimit.toString(), remember(planState) { dailyTokenLimitChange(planState) })
            PlanField("Файлов в месяц", currentPlan.monthlyFileLimit.toString(), remember(planState) { monthlyFileLimitChange(planState) })
            PlanField("Размер файла MB", currentPlan.maxFileSizeMb.toString(), remember(planState) { maxFileSizeMbChange(planState) })
            PlanField("TTL результата", currentPlan.resultTtlHours.toString(), remember(planState) { resultTtlHoursChange(planState) })
            // A null history limit is displayed as 0; left untouched it stays null, but typing 0
            // stores 0.
            PlanField("Лимит истории", (currentPlan.historyLimit ?: 0).toString(), remember(planState) { historyLimitChange(planState) })
            // Ids are joined without spaces, so [3, 7] shows as "3,7".
            PlanField("ID моделей", currentPlan.enabledModelIds.joinToString(","), remember(planState) { enabledModelIdsChange(planState) })
            CapabilitySwitch("DOCX", currentPlan.allowDocx, remember(planState) { allowDocxChange(planState) })
            CapabilitySwitch("XLSX", currentPlan.allowXlsx, remember(planState) { allowXlsxChange(planState) })
            CapabilitySwitch("PDF", currentPlan.allowPdf, remember(planState) { allowPdfChange(planState) })
            CapabilitySwitch("Изображения", currentPlan.allowImages, remember(planState) { allowImagesChange(planState) })
            CapabilitySwitch("Batch", currentPlan.allowBatch, remember(planState) { allowBatchChange(planState) })
            CapabilitySwitch("История", currentPlan.allowHistory, remember(planState) { allowHistoryChange(planState) })
            // While actionRunning is true the button is disabled, so it cannot be pressed again
            // until the running action ends.
            Button(
                onClick = remember(onSave, planState) { saveOnClick(onSave, planState) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !actionRunning
            ) {
                SaveButtonContent(actionRunning)
            }
        }
    }
}

/** One plan's card; edits go to a remembered copy of the plan until it is saved. */
@Composable
internal fun PlanRow(plan: AdminPlanSettings, actionRunning: Boolean, onSave: (AdminPlanSettings) -> Unit) {
    // Keyed on plan: when the caller passes a plan not equal to the previous one, the state
    // restarts from it and unsaved edits are dropped, while an equal plan keeps them.
    val planState = remember(plan) { mutableStateOf(plan) }
    Card(shape = RoundedCornerShape(24.dp)) {
        // The new PlansSectionContent only holds references, and with() makes it the receiver so
        // Content runs in the card's ColumnScope.
        with(PlansSectionContent(plan, planState, actionRunning, onSave)) { Content() }
    }
}

// Each handler writes its field into planState. Text that is not an integer keeps the previous
// number, as the settings form does.
private fun dailyFileLimitChange(planState: MutableState<AdminPlanSettings>): (String) -> Unit =
    { planState.value = planState.value.copy(dailyFileLimit = it.toIntOrNull() ?: planState.value.dailyFileLimit) }

private fun dailyTokenLimitChange(planState: MutableState<AdminPlanSettings>): (String) -> Unit =
    { planState.value = planState.value.copy(dailyTokenLimit = it.toIntOrNull() ?: planState.value.dailyTokenLimit) }

private fun monthlyFileLimitChange(planState: MutableState<AdminPlanSettings>): (String) -> Unit =
    { planState.value = planState.value.copy(monthlyFileLimit = it.toIntOrNull() ?: planState.value.monthlyFileLimit) }

/**
 * Typing "25" stores 25, while "25.5" or an empty field keeps the previous size.
 */
private fun maxFileSizeMbChange(planState: MutableState<AdminPlanSettings>): (String) -> Unit =
    { planState.value = planState.value.copy(maxFileSizeMb = it.toIntOrNull() ?: planState.value.maxFileSizeMb) }

private fun resultTtlHoursChange(planState: MutableState<AdminPlanSettings>): (String) -> Unit =
    { planState.value = planState.value.copy(resultTtlHours = it.toIntOrNull() ?: planState.value.resultTtlHours) }

/**
 * When the stored limit is null and the text is not an integer, the fallback is that null, so the
 * limit stays null.
 */
private fun historyLimitChange(planState: MutableState<AdminPlanSettings>): (String) -> Unit =
    { planState.value = planState.value.copy(historyLimit = it.toIntOrNull() ?: planState.value.historyLimit) }

// "1, 2,x" gives [1, 2]: entries that are not integers are dropped.
private fun enabledModelIdsChange(planState: MutableState<AdminPlanSettings>): (String) -> Unit =
    { planState.value = planState.value.copy(enabledModelIds = it.split(",").mapNotNull { id -> id.trim().toIntOrNull() }) }

/**
 * Switch handlers store the given Boolean directly, with no parsing or fallback.
 */
private fun allowDocxChange(planState: MutableState<AdminPlanSettings>): (Boolean) -> Unit =
    { planState.value = planState.value.copy(allowDocx = it) }

private fun allowXlsxChange(planState: MutableState<AdminPlanSettings>): (Boolean) -> Unit =
    { planState.value = planState.value.copy(allowXlsx = it) }

private fun allowPdfChange(planState: MutableState<AdminPlanSettings>): (Boolean) -> Unit =
    { planState.value = planState.value.copy(allowPdf = it) }

private fun allowImagesChange(planState: MutableState<AdminPlanSettings>): (Boolean) -> Unit =
    { planState.value = planState.value.copy(allowImages = it) }

private fun allowBatchChange(planState: MutableState<AdminPlanSettings>): (Boolean) -> Unit =
    { planState.value = planState.value.copy(allowBatch = it) }

private fun allowHistoryChange(planState: MutableState<AdminPlanSettings>): (Boolean) -> Unit =
    { planState.value = planState.value.copy(allowHistory = it) }

/**
 * planState is read when the button is clicked, not when the lambda is built, so the remembered
 * lambda still sends the latest edits.
 */
private fun saveOnClick(onSave: (AdminPlanSettings) -> Unit, planState: MutableState<AdminPlanSettings>): () -> Unit =
    { onSave(planState.value) }
