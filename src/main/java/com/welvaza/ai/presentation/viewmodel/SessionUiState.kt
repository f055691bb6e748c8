/*
 * Immutable session screen state whose defaults start with loading true, no user, no error, not
 * guest.
 */
package com.welvaza.ai.presentation.viewmodel

import com.welvaza.ai.data.local.SessionState
import com.welvaza.ai.domain.model.SessionUser

data class SessionUiState(
    val loading: Boolean = true,
    val session: SessionState = SessionState(),
    val user: SessionUser? = null,
    val error: String? = null,
    val guest: Boolean = false,
)
