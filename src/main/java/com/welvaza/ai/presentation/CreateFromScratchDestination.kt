/*
 * Builds the create-from-scratch destination for the nav graph. It gets an EditorViewModel from
 * the shared factory and hands the screen callbacks that pop back or push a processing route. It
 * also passes a premium page URL built from the current session user.
 */
package com.welvaza.ai.presentation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.welvaza.ai.presentation.viewmodel.AppViewModelFactory
import com.welvaza.ai.presentation.viewmodel.EditorViewModel
import com.welvaza.ai.presentation.viewmodel.SessionUiState

class CreateFromScratchDestination(
    private val factory: AppViewModelFactory,
    private val navController: NavHostController,
    private val sessionState: State<SessionUiState>,
) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val editorViewModel: EditorViewModel = viewModel(factory = factory)
        CreateFromScratchScreen(
            viewModel = editorViewModel,
            onBack = { navController.popBackStack() },
            onNavigateToProcessing = { jobId -> navController.navigate("processing/$jobId") },
            premiumPageUrl = premiumPageUrl(
                sessionState.value.user?.id,
                sessionState.value.user?.email,
            ),
        )
    }
}
