/*
 * Shows a padded, titled column of assist chips for picking a target file type. Tapping a chip
 * writes its type into the caller's shared mutable state, which the caller reads back.
 */
package com.welvaza.ai.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.welvaza.ai.R

@Composable
internal fun CreateFromScratchTypeChips(targetTypes: List<String>, targetType: MutableState<String>) {
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(stringResource(R.string.target_file_type), style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // First row takes at most the first three types; a shorter list puts all its types
            // here and leaves the second row empty.
            targetTypes.take(3).forEach { type ->
                AssistChip(onClick = { targetType.value = type }, label = { Text(type) })
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Every remaining type goes into one row, so seven types give rows of three and four.
            targetTypes.drop(3).forEach { type ->
                AssistChip(onClick = { targetType.value = type }, label = { Text(type) })
            }
        }
    }
}
