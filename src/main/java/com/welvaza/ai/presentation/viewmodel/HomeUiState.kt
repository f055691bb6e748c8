/*
 * Immutable home screen snapshot: loading flag, usage limits, or error message.
 */
package com.welvaza.ai.presentation.viewmodel

import com.welvaza.ai.domain.model.UsageLimits

data class HomeUiState(
    val loading: Boolean = false,
    val limits: UsageLimits? = null,
    val error: String? = null,
)
