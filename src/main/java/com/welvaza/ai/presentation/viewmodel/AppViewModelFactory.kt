/*
 * Creates the app's ViewModels on request and hands most of them the shared AppContainer.
 * EditorViewModel is the exception and takes the Application instead. The first matching branch of
 * the when wins, and an unlisted class fails with an IllegalStateException.
 */
package com.welvaza.ai.presentation.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.welvaza.ai.core.AppContainer

/**
 * application may stay null as long as EditorViewModel is never requested from this factory.
 */
class AppViewModelFactory(
    private val container: AppContainer,
    private val application: Application? = null,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return when {
            modelClass.isAssignableFrom(SessionViewModel::class.java) -> SessionViewModel(container)
            modelClass.isAssignableFrom(AuthViewModel::class.java) -> AuthViewModel(container)
            modelClass.isAssignableFrom(HomeViewModel::class.java) -> HomeViewModel(container)
            // checkNotNull throws IllegalStateException with this message when the factory was
            // built without an Application.
            modelClass.isAssignableFrom(EditorViewModel::class.java) -> EditorViewModel(checkNotNull(application) { "Application required" })
            modelClass.isAssignableFrom(ProcessingViewModel::class.java) -> ProcessingViewModel(container)
            modelClass.isAssignableFrom(HistoryViewModel::class.java) -> HistoryViewModel(container)
            modelClass.isAssignableFrom(PremiumViewModel::class.java) -> PremiumViewModel(container)
            modelClass.isAssignableFrom(AdminViewModel::class.java) -> AdminViewModel(container)
            else -> error("Unknown ViewModel: $modelClass")
        } as T
    }
}
