package com.welvaza.ai.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welvaza.ai.core.AppContainer
import com.welvaza.ai.data.repository.toApiUserException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthViewModel(private val container: AppContainer) : ViewModel() {
    private val _uiState = MutableStateFlow(AuthUiState())
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    fun login(email: String, password: String) = signIn { container.authRepository.login(email, password) }

    fun register(email: String, password: String) = signIn { container.authRepository.register(email, password) }

    /**
     * The saved tokens reach SessionViewModel through the session flow, which then routes on;
     * a failure shows the API's message when the error body carries one.
     */
    private fun signIn(call: suspend () -> Unit) {
        viewModelScope.launch {
            _uiState.value = AuthUiState(loading = true)
            runCatching { call() }
                .onSuccess { _uiState.value = AuthUiState() }
                .onFailure { _uiState.value = AuthUiState(error = it.toApiUserException().message) }
        }
    }
}
