/*
 * Lays out one FileJob inside a card's column: its file name, one line joining type, status and
 * stage, two chips that pass the job's id to the retry and delete callbacks, and a progress note
 * while actionRunning is true.
 */
package com.welvaza.ai.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welvaza.ai.domain.model.FileJob

@Composable
internal fun ColumnScope.JobsSectionCardContent(
    job: FileJob,
    actionRunning: Boolean,
    onRetry: (String) -> Unit,
    onDelete: (String) -> Unit
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(job.fileName, style = MaterialTheme.typography.titleMedium)
        // The three values are joined in a fixed order with bullet separators, so a job with type
        // pdf, status RUNNING and stage parse reads "pdf • RUNNING • parse".
        Text(
            "${job.fileType} • ${job.status} • ${job.stage}",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chips stay enabled while actionRunning is true, so each click still reaches its
            // callback.
            AssistChip(onClick = { onRetry(job.id) }, label = { Text("Retry") })
            AssistChip(onClick = { onDelete(job.id) }, label = { Text("Delete") })
        }
        if (actionRunning) {
            Text("Выполняется действие...", color = MaterialTheme.colorScheme.primary)
        }
    }
}
