/*
 * Loads usage limits from the profile repository into one observable state, once on construction
 * and again on each refresh call. Each step replaces the whole state instead of copying it.
 */
package com.welvaza.ai.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welvaza.ai.core.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HomeViewModel(private val container: AppContainer) : ViewModel() {
    private val _uiState = MutableStateFlow(HomeUiState(loading = true))
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            _uiState.value = HomeUiState(loading = true)
            // A thrown exception becomes the error state, but its message may be null, which
            // leaves a state with no limits, no error and loading false.
            runCatching { container.profileRepository.limits() }
                .onSuccess { _uiState.value = HomeUiState(limits = it) }
                .onFailure { _uiState.value = HomeUiState(error = it.message) }
        }
    }
}
