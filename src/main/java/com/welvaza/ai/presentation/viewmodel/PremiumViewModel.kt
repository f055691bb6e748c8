/*
 * Loads billing plans and usage limits into one observable state and starts checkout for a chosen
 * interval. A failed checkout only sets the error through copy, so plans and limits that are
 * already loaded stay visible.
 */
package com.welvaza.ai.presentation.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welvaza.ai.core.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PremiumViewModel(private val container: AppContainer) : ViewModel() {
    private val _uiState = MutableStateFlow(PremiumUiState(loading = true))
    val uiState: StateFlow<PremiumUiState> = _uiState.asStateFlow()

    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            _uiState.value = PremiumUiState(loading = true)
            // Plans are fetched before limits. If either call throws, both results are dropped and
            // only the error is shown.
            runCatching {
                val plans = container.billingRepository.plans()
                val limits = container.profileRepository.limits()
                PremiumUiState(plans = plans, limits = limits)
            }
                .onSuccess { _uiState.value = it }
                .onFailure { _uiState.value = PremiumUiState(error = it.message) }
        }
    }

    fun startCheckout(interval: String, context: Context) {
        viewModelScope.launch {
            // On success the state stays unchanged, and the returned checkout goes with the
            // caller's context straight to the billing gateway.
            runCatching { container.billingRepository.checkout(interval) }
                .onSuccess { checkout -> container.billingGateway.launchCheckout(context, checkout) }
                .onFailure { error -> _uiState.update { it.copy(error = error.message) } }
        }
    }
}
