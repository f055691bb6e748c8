/*
 * Loading flag and optional error message, defaulting to idle with no error.
 */
package com.welvaza.ai.presentation.viewmodel

data class AuthUiState(
    val loading: Boolean = false,
    val error: String? = null,
)
