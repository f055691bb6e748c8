package com.welvaza.ai.presentation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

import com.welvaza.ai.R
import com.welvaza.ai.presentation.components.GradientHeader
import com.welvaza.ai.presentation.viewmodel.SessionUiState

/** Profile list header: the user's e-mail, or the profile tab title when no one is signed in. */
internal class ProfileHeaderItem(
    private val state: State<SessionUiState>
) {

  @Composable
  operator fun invoke(item: LazyItemScope) {
    // Reading state.value here makes the header recompose when the session user changes. With no
    // user, the title falls back to the profile tab name.
    GradientHeader(
        title = state.value.user?.email ?: stringResource(R.string.tab_profile),
        subtitle = stringResource(R.string.profile_subtitle)
    )
  }
}
