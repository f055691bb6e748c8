/*
 * Renders an admin form for one user's role, plan, subscription and limit overrides, and hands
 * back an edited copy of that user when saved. Every field reads and writes a MutableState owned
 * by the caller, so typing updates the caller's state directly and the values last only as long as
 * the caller keeps those states. Nothing is checked while typing; the text becomes typed values
 * only inside the save click, and the result then goes to onSave.
 */
package com.welvaza.ai.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.welvaza.ai.domain.model.SessionUser

/**
 * Declared on ColumnScope, so it can only be called from inside a Column's content; onSave
 * receives the whole edited user rather than single fields.
 */
@Composable
internal fun ColumnScope.UsersSectionEditor(
    user: SessionUser,
    roleState: MutableState<String>,
    planState: MutableState<String>,
    subscriptionStatusState: MutableState<String>,
    subscriptionProviderState: MutableState<String>,
    subscriptionIdState: MutableState<String>,
    dailyFilesState: MutableState<String>,
    dailyTokensState: MutableState<String>,
    maxSizeState: MutableState<String>,
    actionRunning: Boolean,
    onSave: (SessionUser) -> Unit,
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Редактор пользователя", style = MaterialTheme.typography.titleMedium)
        // Role, plan and subscription status are saved exactly as typed, including blank text,
        // with no check against the values the labels mention.
        OutlinedTextField(value = roleState.value, onValueChange = { roleState.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Роль (для всех аккаунтов только user)") })
        OutlinedTextField(value = planState.value, onValueChange = { planState.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Тариф (free/pro/plus, безлимит выбирается дополнительно)") })
        OutlinedTextField(value = subscriptionStatusState.value, onValueChange = { subscriptionStatusState.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Статус подписки") })
        OutlinedTextField(value = subscriptionProviderState.value, onValueChange = { subscriptionProviderState.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Провайдер подписки") })
        OutlinedTextField(value = subscriptionIdState.value, onValueChange = { subscriptionIdState.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Customer ID") })
        // The number keyboard type only changes the soft keyboard and does not filter the text,
        // which is why these three fields are parsed leniently on save.
        OutlinedTextField(value = dailyFilesState.value, onValueChange = { dailyFilesState.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Лимит файлов в день") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        OutlinedTextField(value = dailyTokensState.value, onValueChange = { dailyTokensState.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Лимит токенов в день") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        OutlinedTextField(value = maxSizeState.value, onValueChange = { maxSizeState.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Лимит размера файла") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        // Builds the result with copy, so any property of user that the form doesn't show keeps
        // its incoming value. For the limits, "250" saves 250, while "", "12a" or "3000000000",
        // which overflows Int, all save null.
        Button(
            onClick = {
                onSave(
                    user.copy(
                        role = roleState.value,
                        plan = planState.value,
                        subscriptionStatus = subscriptionStatusState.value,
                        // Blank text clears the value; unparsable numbers become null
                        subscriptionProvider = subscriptionProviderState.value.ifBlank { null },
                        subscriptionId = subscriptionIdState.value.ifBlank { null },
                        dailyFileLimitOverride = dailyFilesState.value.toIntOrNull(),
                        dailyTokenLimitOverride = dailyTokensState.value.toIntOrNull(),
                        maxFileSizeOverride = maxSizeState.value.toIntOrNull(),
                    ),
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !actionRunning,
        ) {
            // Gets the same actionRunning flag that disables the button, so no second save can
            // start from here while one is running.
            SaveButtonContent(actionRunning)
        }
    }
}
