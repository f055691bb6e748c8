/*
 * Processing screen state for one file job, loading by default.
 */
package com.welvaza.ai.presentation.viewmodel

import com.welvaza.ai.domain.model.FileJob

data class ProcessingUiState(
    val job: FileJob? = null,
    val loading: Boolean = true,
    val error: String? = null,
)
