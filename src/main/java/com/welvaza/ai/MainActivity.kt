/*
 * Starts the app's single activity. It takes the shared container from the application object,
 * builds the view-model factory and sets the Compose content. The session view model's state picks
 * the dark or light theme. The same factory, the jobs repository, the session view model and its
 * state go to the navigation host, which draws every screen.
 */
package com.welvaza.ai

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welvaza.ai.presentation.WelvaZaNavHost
import com.welvaza.ai.presentation.theme.WelvaZaTheme
import com.welvaza.ai.presentation.viewmodel.AppViewModelFactory
import com.welvaza.ai.presentation.viewmodel.SessionViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast needs the manifest to name WelvaZaApplication as the application class.
        val container = (application as WelvaZaApplication).container
        // One factory and one SessionViewModel serve every screen of the activity.
        val factory = AppViewModelFactory(container, application)
        setContent {
            val sessionViewModel: SessionViewModel = viewModel(factory = factory)
            val sessionState = sessionViewModel.uiState.collectAsState()
            WelvaZaTheme(darkTheme = sessionState.value.session.darkModeEnabled) {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    WelvaZaNavHost(factory, container.jobsRepository, sessionViewModel, sessionState)
                }
            }
        }
    }
}
