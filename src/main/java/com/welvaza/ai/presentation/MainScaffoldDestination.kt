/*
 * Shows the main scaffold as a destination, passing it the factory and the session view model it
 * was constructed with. Each of its four navigation callbacks becomes a route push on the nav
 * controller.
 */
package com.welvaza.ai.presentation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.welvaza.ai.presentation.viewmodel.AppViewModelFactory
import com.welvaza.ai.presentation.viewmodel.SessionViewModel

class MainScaffoldDestination(
    private val factory: AppViewModelFactory,
    private val model: SessionViewModel,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        MainScaffold(
            viewModelFactory = factory,
            model,
            onOpenEditor = { uri -> navController.navigate("editor/${Uri.encode(uri.toString())}") },
            onOpenCreateFromScratch = { navController.navigate("create") },
            onNavigateToResult = { jobId -> navController.navigate("result/$jobId") },
            onOpenAdmin = { navController.navigate("admin") },
        )
    }
}
