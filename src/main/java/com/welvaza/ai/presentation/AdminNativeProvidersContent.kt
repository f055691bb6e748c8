/*
 * Renders the admin form for creating or editing a provider and builds an AdminProvider from its
 * fields on save. Every field value lives in a MutableState owned by the caller, so each edit
 * writes straight into caller state. The save button hands the built provider and the typed API
 * key to onSave separately, then empties the key field.
 */
package com.welvaza.ai.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welvaza.ai.domain.model.AdminProvider

/**
 * A null selected means a new provider; that choice sets the title, the id and how hasApiKey is
 * worked out.
 */
@Composable
internal fun ColumnScope.ProvidersSectionContent(
    selected: AdminProvider?,
    name: MutableState<String>,
    displayName: MutableState<String>,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    actionRunning: Boolean,
    onSave: (AdminProvider, String) -> Unit,
    enabled: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            if (selected == null) "Новый провайдер" else "Редактор провайдера",
            style = MaterialTheme.typography.titleMedium,
        )
        OutlinedTextField(
            name.value,
            { name.value = it },
            Modifier.fillMaxWidth(),
            label = { Text("Идентификатор") },
        )
        OutlinedTextField(
            displayName.value,
            { displayName.value = it },
            Modifier.fillMaxWidth(),
            label = { Text("Название") },
        )
        OutlinedTextField(
            baseUrl.value,
            { baseUrl.value = it },
            Modifier.fillMaxWidth(),
            label = { Text("Base URL") },
        )
        OutlinedTextField(
            apiKey.value,
            { apiKey.value = it },
            Modifier.fillMaxWidth(),
            label = { Text("API-ключ") },
        )
        // The row aligns its children to the top, so the label is pushed down 16dp to sit level
        // with the switch.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Text("Включён", modifier = Modifier.padding(top = 16.dp))
            Switch(
                enabled.value,
                { enabled.value = it },
            )
        }
        // Save is disabled while actionRunning, so a second save can't start from here mid-action.
        // New providers get id 0, and a blank base URL is sent as null. hasApiKey keeps the
        // selected provider's flag whatever is typed; for a new provider it is true only for a
        // non-blank key, so "  " gives false. The key field is cleared as soon as onSave returns.
        Button(
            onClick = {
                onSave(
                    AdminProvider(
                        selected?.id ?: 0,
                        name.value,
                        displayName.value,
                        baseUrl.value.ifBlank { null },
                        enabled.value,
                        selected?.hasApiKey ?: apiKey.value.isNotBlank(),
                    ),
                    apiKey.value,
                )
                apiKey.value = ""
            },
            Modifier.fillMaxWidth(),
            enabled = !actionRunning,
        ) {
            SaveButtonContent(actionRunning)
        }
    }
}

/** Content of the admin save buttons: a spinner while an action runs, else the save text. */
@Composable
internal fun SaveButtonContent(actionRunning: Boolean) {
    // The spinner replaces the label exactly while actionRunning, the same condition that disables
    // the button.
    if (actionRunning) {
        CircularProgressIndicator(modifier = Modifier.padding(2.dp))
    } else {
        Text("Сохранить изменения")
    }
}
