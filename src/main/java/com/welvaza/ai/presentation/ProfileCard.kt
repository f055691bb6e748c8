/*
 * Renders a profile list item as a Card with 24 dp rounded corners and the theme's surface colour.
 * Its body comes from a ProfileCardContent built from the same admin callback, view model and
 * session state.
 */
package com.welvaza.ai.presentation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

import com.welvaza.ai.presentation.viewmodel.SessionUiState
import com.welvaza.ai.presentation.viewmodel.SessionViewModel

/** Profile list item wrapping [ProfileCardContent] in a rounded surface-coloured card. */
internal class ProfileCard(
    private val onOpenAdmin: () -> Unit,
    private val sessionViewModel: SessionViewModel,
    private val state: State<SessionUiState>
) {

  @Composable
  operator fun invoke(item: LazyItemScope) {
    Card(
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
      // A new ProfileCardContent is built on each recomposition and invoked at once; `this` is the
      // Card's ColumnScope.
      ProfileCardContent(onOpenAdmin, sessionViewModel, state)(this)
    }
  }
}
