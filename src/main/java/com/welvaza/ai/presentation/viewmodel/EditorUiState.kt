/*
 * Holds the editor screen's state as one immutable value; the defaults describe an idle screen
 * with no models, selection or error.
 */
package com.welvaza.ai.presentation.viewmodel

import com.welvaza.ai.domain.model.AiModel

data class EditorUiState(
    val isLoading: Boolean = false,
    val models: List<AiModel> = emptyList(),
    val selectedModel: AiModel? = null,
    val errorMessage: String? = null,
    val isSubmitting: Boolean = false,
    val isUpgradeRequired: Boolean = false,
)
