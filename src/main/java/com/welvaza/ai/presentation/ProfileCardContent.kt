/*
 * Lays out the profile card body as a padded column: the user's plan, the user's role, an
 * admin-tools chip shown only for admins, and a logout chip. Every value is read from the shared
 * session state during composition, so a change to that state recomposes this body.
 */
package com.welvaza.ai.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.welvaza.ai.R
import com.welvaza.ai.presentation.viewmodel.SessionUiState
import com.welvaza.ai.presentation.viewmodel.SessionViewModel

/** Body of the profile card: plan, role, the admin entry for admins and the logout chip. */
internal class ProfileCardContent(
    private val onOpenAdmin: () -> Unit,
    private val sessionViewModel: SessionViewModel,
    private val state: State<SessionUiState>
) {

  @Composable
  operator fun invoke(cardScope: ColumnScope) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
      // With no signed-in user, or no plan, the text falls back to "free", giving "<plan label>:
      // free".
      Text(
          text = stringResource(R.string.plan_label) + ": " + (state.value.user?.plan ?: "free"),
          style = MaterialTheme.typography.titleMedium
      )
      Text(
          text = stringResource(R.string.role_label) + ": " + (state.value.user?.role ?: "user"),
          style = MaterialTheme.typography.bodyMedium
      )
      // The check is case-sensitive and null-safe: a missing user or a role such as "Admin" hides
      // the chip.
      if (state.value.user?.role == "admin") {
        AssistChip(
            onClick = onOpenAdmin,
            label = { Text(stringResource(R.string.open_admin_tools)) },
            leadingIcon = {}
        )
      }
      // remember, keyed on sessionViewModel, keeps the same click lambda across recompositions
      // until the view model instance changes.
      AssistChip(
          onClick = remember(sessionViewModel) { { sessionViewModel.logout() } },
          label = { Text(stringResource(R.string.logout)) },
          leadingIcon = {}
      )
    }
  }
}
