/*
 * Keeps the admin screen's state in one StateFlow and fills it from calls to
 * container.adminRepository. When the view model is created, it loads every section (dashboard,
 * users, jobs, providers, models, plans, settings) in one pass. Each later action runs in a
 * coroutine on viewModelScope and calls one repository method inside runCatching. On success it
 * merges only the returned item into the current state instead of reloading everything. On failure
 * it stores the exception's message in the state, and the UI reads uiState and calls these methods
 * rather than writing state itself.
 */
package com.welvaza.ai.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welvaza.ai.core.AppContainer
import com.welvaza.ai.domain.model.AdminModel
import com.welvaza.ai.domain.model.AdminPlanSettings
import com.welvaza.ai.domain.model.AdminProvider
import com.welvaza.ai.domain.model.AdminSettingsBundle
import com.welvaza.ai.domain.model.SessionUser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AdminViewModel(
    private val container: AppContainer
) : ViewModel() {
    /**
     * Starting with loading = true means the first state the UI collects already shows loading,
     * before the coroutine launched by refresh has run.
     */
    private val _uiState = MutableStateFlow(AdminUiState(loading = true))
    val uiState: StateFlow<AdminUiState> = _uiState.asStateFlow()

    init {
        // Calling refresh here starts the first load as soon as the view model is built, with no
        // call needed from the UI.
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // This assigns a new state rather than copying the old one, so lists and any error
            // already shown are dropped while the reload runs.
            _uiState.value = AdminUiState(loading = true)
            // The seven repository calls run one after another in this block. If any of them
            // throws, none of the results are kept, and the state becomes a new AdminUiState
            // holding only the error message.
            runCatching {
                AdminUiState(
                    loading = false,
                    dashboard = container.adminRepository.dashboard(),
                    users = container.adminRepository.users(),
                    jobs = container.adminRepository.jobs(),
                    providers = container.adminRepository.providers(),
                    models = container.adminRepository.models(),
                    plans = container.adminRepository.planSettings(),
                    settings = container.adminRepository.settings()
                )
            }.onSuccess { _uiState.value = it }
                .onFailure { _uiState.value = AdminUiState(error = it.message) }
        }
    }

    fun toggleUserBlocked(user: SessionUser) {
        viewModelScope.launch {
            // Every action clears the previous error and raises the one shared actionRunning flag. Two
            // overlapping actions share it, so the first to finish clears it while the other is
            // still running.
            _uiState.update { state -> state.copy(actionRunning = true, error = null) }
            // The value sent is the opposite of the flag on the user passed in, so isBlocked false
            // sends true. The returned user replaces the list entry with the same id. If no entry
            // matches, the list stays as it was.
            runCatching { container.adminRepository.setUserBlocked(user.id, !user.isBlocked) }
                .onSuccess { updated ->
                    _uiState.update { state ->
                        state.copy(users = state.users.map { if (it.id == updated.id) updated else it }, actionRunning = false)
                    }
                }
                .onFailure { error -> _uiState.update { state -> state.copy(actionRunning = false, error = error.message) } }
        }
    }

    fun setUserPlan(user: SessionUser, plan: String) {
        viewModelScope.launch {
            _uiState.update { state -> state.copy(actionRunning = true, error = null) }
            // The plan string is passed through unchanged. Only the user the repository returns is
            // written back, matched by id, so the other users keep their current values.
            runCatching { container.adminRepository.setUserPlan(user.id, plan) }
                .onSuccess { updated ->
                    _uiState.update { state ->
                        state.copy(users = state.users.map { if (it.id == updated.id) updated else it }, actionRunning = false)
                    }
                }
                .onFailure { error -> _uiState.update { state -> state.copy(actionRunning = false, error = error.message) } }
        }
    }

    fun toggleProvider(provider: AdminProvider) {
        viewModelScope.launch {
            _uiState.update { state -> state.copy(actionRunning = true, error = null) }
            // Like the user toggle, the new enabled value is derived from the provider passed in,
            // and the returned provider replaces the entry with the same id.
            runCatching { container.adminRepository.setProviderEnabled(provider, !provider.isEnabled) }
                .onSuccess { updated ->
                    _uiState.update { state ->
                        state.copy(providers = state.providers.map { if (it.id == updated.id) updated else it }, actionRunning = false)
                    }
                }
                .onFailure { error -> _uiState.update { state -> state.copy(actionRunning = false, error = error.message) } }
        }
    }

    fun saveUser(user: SessionUser) {
        viewModelScope.launch {
            _uiState.update { state -> state.copy(actionRunning = true, error = null) }
            // A saved user only replaces an existing entry with the same id. A returned user whose
            // id is not in the list is not added.
            runCatching { container.adminRepository.saveUser(user) }
                .onSuccess { updated ->
                    _uiState.update { state ->
                        state.copy(users = state.users.map { if (it.id == updated.id) updated else it }, actionRunning = false)
                    }
                }
                .onFailure { error -> _uiState.update { state -> state.copy(actionRunning = false, error = error.message) } }
        }
    }

    fun saveProvider(provider: AdminProvider, apiKey: String?) {
        viewModelScope.launch {
            _uiState.update { state -> state.copy(actionRunning = true, error = null) }
            runCatching { container.adminRepository.saveProvider(provider, apiKey) }
                .onSuccess { updated ->
                    _uiState.update { state ->
                        val exists = state.providers.any { it.id == updated.id }
                        val nextProviders = if (exists) {
                            state.providers.map { if (it.id == updated.id) updated else it }
                        } else {
                            state.providers + updated
                        }
                        state.copy(providers = nextProviders, actionRunning = false)
                    }
                }
                .onFailure { error -> _uiState.update { state -> state.copy(actionRunning = false, error = error.message) } }
        }
    }

    fun saveModel(model: AdminModel) {
        viewModelScope.launch {
            _uiState.update { state -> state.copy(actionRunning = true, error = null) }
            runCatching { container.adminRepository.saveModel(model) }
                .onSuccess { saved ->
                    _uiState.update { state ->
                        val exists = state.models.any { it.id == saved.id }
                        // Upsert by id. For models [a, b], saving b' gives [a, b'] and saving c
                        // gives [a, b, c].
                        val next = if (exists) state.models.map { if (it.id == saved.id) saved else it } else state.models + saved
                        state.copy(models = next, actionRunning = false)
                    }
                }
                .onFailure { error -> _uiState.update { state -> state.copy(actionRunning = false, error = error.message) } }
        }
    }

    fun savePlan(plan: AdminPlanSettings) {
        viewModelScope.launch {
            _uiState.update { state -> state.copy(actionRunning = true, error = null) }
            runCatching { container.adminRepository.savePlan(plan) }
                .onSuccess { updated ->
                    _uiState.update { state ->
                        state.copy(plans = state.plans.map { if (it.planName == updated.planName) updated else it }, actionRunning = false)
                    }
                }
                .onFailure { error -> _uiState.update { state -> state.copy(actionRunning = false, error = error.message) } }
        }
    }

    fun saveSettings(settings: AdminSettingsBundle) {
        viewModelScope.launch {
            _uiState.update { state -> state.copy(actionRunning = true, error = null) }
            // The returned bundle replaces the settings as a whole, not field by field.
            runCatching { container.adminRepository.saveSettings(settings) }
                .onSuccess { updated ->
                    _uiState.update { state -> state.copy(settings = updated, actionRunning = false) }
                }
                .onFailure { error -> _uiState.update { state -> state.copy(actionRunning = false, error = error.message) } }
        }
    }

    fun retryJob(jobId: String) {
        viewModelScope.launch {
            _uiState.update { state -> state.copy(actionRunning = true, error = null) }
            runCatching {
                // The result of retryJob is not used. Instead, the whole job list is fetched again
                // so the retried job's new state shows up. If that second call throws, the error
                // is shown and the old jobs stay, even though the retry went through.
                container.adminRepository.retryJob(jobId)
                container.adminRepository.jobs()
            }.onSuccess { jobs ->
                _uiState.update { state -> state.copy(jobs = jobs, actionRunning = false) }
            }.onFailure { error -> _uiState.update { state -> state.copy(actionRunning = false, error = error.message) } }
        }
    }

    fun deleteJob(jobId: String) {
        viewModelScope.launch {
            _uiState.update { state -> state.copy(actionRunning = true, error = null) }
            runCatching { container.adminRepository.deleteJob(jobId) }
                .onSuccess {
                    // The job is removed locally by the jobId that was passed in, because
                    // deleteJob's result is not read. An id missing from the list leaves the jobs
                    // unchanged.
                    _uiState.update { state -> state.copy(jobs = state.jobs.filterNot { it.id == jobId }, actionRunning = false) }
                }
                .onFailure { error -> _uiState.update { state -> state.copy(actionRunning = false, error = error.message) } }
        }
    }
}
