/*
 * Passes the repository's job history flow to the screen and asks the repository to reload it when
 * created and on each refresh.
 */
package com.welvaza.ai.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welvaza.ai.core.AppContainer
import com.welvaza.ai.domain.model.FileJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class HistoryViewModel(
    private val container: AppContainer
) : ViewModel() {
    val history: Flow<List<FileJob>> = container.jobsRepository.history

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // Failures are swallowed, so the screen gets no error here.
            runCatching { container.jobsRepository.refreshHistory() }
        }
    }
}
