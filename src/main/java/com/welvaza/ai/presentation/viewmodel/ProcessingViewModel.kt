/*
 * Exposes a processing job's state as a StateFlow: observe repeatedly fetches the job from the
 * repository and publishes each result, stopping on a terminal status or an error, while cancel
 * sends a cancel request and ignores its outcome.
 */
package com.welvaza.ai.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welvaza.ai.core.AppContainer
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Matched exactly and case-sensitively against job.status; any other value keeps the polling loop
 * running.
 */
private val terminalStatuses = listOf("completed", "failed", "cancelled")

class ProcessingViewModel(
    private val container: AppContainer,
) : ViewModel() {
    private val _uiState = MutableStateFlow(ProcessingUiState())
    val uiState: StateFlow<ProcessingUiState> = _uiState.asStateFlow()

    // Polls the job every two seconds until it reaches a terminal status or the request fails.
    fun observe(jobId: String) {
        viewModelScope.launch {
            while (true) {
                runCatching {
                    container.jobsRepository.job(jobId)
                }.onSuccess { job ->
                    _uiState.value = ProcessingUiState(job = job, loading = false)
                    // return@launch ends the whole coroutine, not just this lambda, so the while
                    // loop stops here.
                    if (job.status in terminalStatuses) return@launch
                }.onFailure { error ->
                    _uiState.value = ProcessingUiState(loading = false, error = error.message)
                    return@launch
                }
                delay(2000)
            }
        }
    }

    fun cancel(jobId: String) {
        viewModelScope.launch {
            // Any failure is swallowed and uiState is not changed here.
            runCatching { container.jobsRepository.cancel(jobId) }
        }
    }
}
