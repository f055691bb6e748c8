/*
 * Builds the session screen state from the repository's session stream. Each emitted session is
 * first stored with loading set. Then the user is cleared if there is no access token, or fetched
 * and stored along with any failure message. Guest mode exists only in this state. Onboarding,
 * logout and dark mode are repository calls launched in viewModelScope.
 */
package com.welvaza.ai.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.welvaza.ai.core.AppContainer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SessionViewModel(
    private val container: AppContainer,
) : ViewModel() {
    private val _uiState = MutableStateFlow(SessionUiState())
    val uiState: StateFlow<SessionUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            container.authRepository.session.collect { session ->
                _uiState.update { it.copy(loading = true, session = session) }
                // A null or blank token finishes this emission without calling currentUser, and
                // the collector keeps waiting for the next session.
                if (session.accessToken.isNullOrBlank()) {
                    _uiState.update { it.copy(loading = false, user = null, error = null) }
                    return@collect
                }

                // A thrown failure would end this collector and stop all later session updates, so
                // it is caught and its message stored as error.
                runCatching { container.authRepository.currentUser() }
                    .onSuccess { user ->
                        _uiState.update { it.copy(loading = false, user = user, error = null) }
                    }
                    .onFailure { error ->
                        _uiState.update { it.copy(loading = false, user = null, error = error.message) }
                    }
            }
        }
    }

    fun finishOnboarding() {
        viewModelScope.launch { container.authRepository.completeOnboarding() }
    }

    fun continueAsGuest() {
        // Only the flag changes here, while session and user keep their current values.
        _uiState.update { it.copy(guest = true) }
    }

    /** Ends a guest's visit as well as a signed-in session. */
    fun logout() {
        // The guest flag is cleared at once, before the launched repository logout has run.
        _uiState.update { it.copy(guest = false) }
        viewModelScope.launch { container.authRepository.logout() }
    }

    fun toggleDarkMode(enabled: Boolean) {
        viewModelScope.launch { container.authRepository.setDarkMode(enabled) }
    }
}
