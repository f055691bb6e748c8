/*
 * Runs the job editor screen. It loads AI models into one EditorUiState flow, tracks the chosen
 * model, and sends either a file-based or a blank job to the jobs repository. A submit needs a
 * selected model, so the model list must load first, and the caller gets the new job id through a
 * callback.
 */
package com.welvaza.ai.presentation.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welvaza.ai.WelvaZaApplication
import com.welvaza.ai.data.repository.ApiUserException
import com.welvaza.ai.domain.model.AiModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class EditorViewModel(private val app: Application) : AndroidViewModel(app) {
    /**
     * Throws ClassCastException if the Application is not a WelvaZaApplication.
     */
    private val container = (app as WelvaZaApplication).container
    /**
     * Starts as loading because init fetches models at once.
     */
    private val _uiState = MutableStateFlow(EditorUiState(isLoading = true))
    val uiState: StateFlow<EditorUiState> = _uiState.asStateFlow()

    init {
        refreshModels()
    }

    fun refreshModels() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            // On success the whole state is replaced: any earlier selection or error is dropped
            // and the first model is chosen, or none if the list is empty. On failure the state is
            // rebuilt with only the error message, which also clears the model list.
            runCatching { container.jobsRepository.models() }
                .onSuccess { models -> _uiState.value = EditorUiState(isLoading = false, models = models, selectedModel = models.firstOrNull()) }
                .onFailure { error -> _uiState.value = EditorUiState(errorMessage = error.message) }
        }
    }

    fun selectModel(model: AiModel) {
        _uiState.update { it.copy(selectedModel = model) }
    }

    fun submit(fileUri: Uri, commandText: String, quickAction: String?, onSuccess: (String) -> Unit) {
        // The model is read once, before launching, so a later selectModel does not change the id
        // that is sent. With no model selected, nothing happens and onSuccess never runs.
        val model = _uiState.value.selectedModel ?: return
        viewModelScope.launch {
            // Clears the old error and upgrade flags so a retry does not show a stale failure.
            _uiState.update { it.copy(isSubmitting = true, errorMessage = null, isUpgradeRequired = false) }
            runCatching {
                container.jobsRepository.createJob(
                    fileUri = fileUri,
                    commandText = commandText,
                    modelId = model.id,
                    quickAction = quickAction
                )
            }.onSuccess { id ->
                _uiState.update { it.copy(isSubmitting = false) }
                // Runs after isSubmitting is cleared and receives the job id string returned by
                // the repository.
                onSuccess(id)
            }.onFailure { error ->
                val apiError = error as? ApiUserException
                // For example, code LIMIT_EXCEEDED with premiumAvailable false still sets
                // isUpgradeRequired. A non-API exception leaves it false because both null-safe
                // checks fail.
                _uiState.update {
                    it.copy(
                        isSubmitting = false,
                        errorMessage = apiError?.message ?: error.message,
                        // A premium offer or an exhausted quota asks the user to upgrade
                        isUpgradeRequired = apiError?.premiumAvailable == true || apiError?.code == "LIMIT_EXCEEDED"
                    )
                }
            }
        }
    }

    /**
     * Follows the same flow as submit, but has the repository create a new file of the given type
     * and name instead of using a file URI.
     */
    fun submitBlank(
        targetFileType: String,
        targetFileName: String,
        commandText: String,
        quickAction: String?,
        onSuccess: (String) -> Unit
    ) {
        val model = _uiState.value.selectedModel ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isSubmitting = true, errorMessage = null, isUpgradeRequired = false) }
            runCatching {
                container.jobsRepository.createBlankJob(
                    targetFileType = targetFileType,
                    targetFileName = targetFileName,
                    commandText = commandText,
                    modelId = model.id,
                    quickAction = quickAction
                )
            }.onSuccess { id ->
                _uiState.update { it.copy(isSubmitting = false) }
                onSuccess(id)
            }.onFailure { error ->
                val apiError = error as? ApiUserException
                _uiState.update {
                    it.copy(
                        isSubmitting = false,
                        errorMessage = apiError?.message ?: error.message,
                        isUpgradeRequired = apiError?.premiumAvailable == true || apiError?.code == "LIMIT_EXCEEDED"
                    )
                }
            }
        }
    }
}
