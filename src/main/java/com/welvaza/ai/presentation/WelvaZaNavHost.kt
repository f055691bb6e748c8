/*
 * Decides which screen the app shows and wires every route to its screen. Session state is read on
 * each recomposition. A spinner covers the first load; after that, the start destination is picked
 * from onboarding, the user and guest mode. The main, editor and create destinations are built
 * once and share the one NavController. The processing, result and admin routes are built inline,
 * and each takes its view model from the shared factory.
 */
package com.welvaza.ai.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.welvaza.ai.R
import com.welvaza.ai.data.repository.JobsRepository
import com.welvaza.ai.presentation.components.GradientHeader
import com.welvaza.ai.presentation.viewmodel.AppViewModelFactory
import com.welvaza.ai.presentation.viewmodel.AuthViewModel
import com.welvaza.ai.presentation.viewmodel.SessionUiState
import com.welvaza.ai.presentation.viewmodel.SessionViewModel

/**
 * The app's routes. Onboarding shows until it is stored as done, then sign-in while no user is
 * signed in (unless the user went on as a guest), then main.
 */
@Composable
fun WelvaZaNavHost(
    factory: AppViewModelFactory,
    jobsRepository: JobsRepository,
    sessionViewModel: SessionViewModel,
    sessionState: State<SessionUiState>,
) {
    val navController = rememberNavController()
    // Reading value here subscribes the host to the session, so every session change recomposes it
    // and may pick a new start.
    val state = sessionState.value
    // The progress shows only until the session has loaded once; later reloads (after a token
    // refresh or a dark-mode switch) keep the screens and their back stack.
    var loaded by remember { mutableStateOf(false) }
    // loaded turns true once, when the first load ends, and nothing sets it back to false.
    if (!state.loading) loaded = true
    if (!loaded) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }
    // A new start destination gives the NavHost a new graph, which clears the back stack: signing
    // in or out leaves no screen of the other state behind.
    val start = when {
        // Onboarding comes before everything else: a signed-in user whose onboarding is not stored
        // as done still starts here.
        !state.session.onboardingCompleted -> "onboarding"
        // A guest has no user but still gets main.
        state.user == null && !state.guest -> "auth"
        else -> "main"
    }
    // remember with no keys builds each destination once for the life of the host, so each keeps
    // the factory, controller and session it was first built with.
    val main = remember { MainScaffoldDestination(factory, sessionViewModel, navController) }
    val editor = remember { EditorDestination(factory, navController, sessionState) }
    val create = remember { CreateFromScratchDestination(factory, navController, sessionState) }
    NavHost(navController = navController, startDestination = start) {
        // onFinish only calls the session view model and does not navigate. The screen changes
        // when the session state changes and start is worked out again.
        composable("onboarding") { OnboardingScreen(onFinish = sessionViewModel::finishOnboarding) }
        // AuthScreen gets its own view model. Nothing navigates after sign-in; main follows once
        // the session holds a user.
        composable("auth") { AuthScreen(viewModel(factory = factory), onContinueAsGuest = sessionViewModel::continueAsGuest) }
        composable("main") { with(main) { invoke(it) } }
        composable("editor/{fileUri}") { with(editor) { invoke(it) } }
        composable("create") { with(create) { invoke(it) } }
        // A missing jobId argument becomes an empty string rather than null.
        composable("processing/{jobId}") { entry ->
            val jobId = entry.arguments?.getString("jobId").orEmpty()
            ProcessingScreen(
                viewModel = viewModel(factory = factory),
                jobId = jobId,
                // The result takes the processing screen's place in the back stack.
                onCompleted = { navController.navigate("result/$jobId") { popUpTo("processing/{jobId}") { inclusive = true } } },
                onBack = { navController.popBackStack() },
            )
        }
        composable("result/{jobId}") { entry ->
            ResultScreen(
                viewModel = viewModel(factory = factory),
                jobsRepository = jobsRepository,
                jobId = entry.arguments?.getString("jobId").orEmpty(),
                onBack = { navController.popBackStack() },
            )
        }
        composable("admin") {
            // The role is checked while composing. If the role changes while this screen is open,
            // the next recomposition swaps the admin screen for the no-access text.
            if (sessionState.value.user?.role == "admin") {
                NativeAdminScreen(viewModel = viewModel(factory = factory), onBack = { navController.popBackStack() })
            } else {
                Text(stringResource(R.string.admin_no_access), modifier = Modifier.padding(24.dp))
            }
        }
    }
}

@Composable
private fun OnboardingScreen(onFinish: () -> Unit) {
    // The header and start button sit centred vertically, 24 dp apart, inside 24 dp padding.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
    ) {
        GradientHeader(title = stringResource(R.string.app_name), subtitle = stringResource(R.string.onboarding_title))
        Button(onClick = onFinish, modifier = Modifier.fillMaxWidth()) { Text("Начать") }
    }
}

@Composable
private fun AuthScreen(viewModel: AuthViewModel, onContinueAsGuest: () -> Unit) {
    val state by viewModel.uiState.collectAsState()
    // rememberSaveable keeps the mode and the typed fields when the activity is recreated.
    var registering by rememberSaveable { mutableStateOf(false) }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        GradientHeader(
            title = stringResource(if (registering) R.string.auth_create_account_title else R.string.auth_welcome_title),
            subtitle = stringResource(R.string.auth_subtitle),
        )
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.email)) }, singleLine = true)
        OutlinedTextField(
            password,
            { password = it },
            Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.password)) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(
            onClick = { if (registering) viewModel.register(email.trim(), password) else viewModel.login(email.trim(), password) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.loading,
        ) {
            // The loading text takes precedence over the label for the current mode.
            Text(stringResource(if (state.loading) R.string.auth_loading else if (registering) R.string.register else R.string.login))
        }
        // Switching mode changes the title, the button label and the call, but keeps what was
        // typed.
        TextButton(onClick = { registering = !registering }) {
            Text(stringResource(if (registering) R.string.auth_have_account else R.string.auth_create_new))
        }
        TextButton(onClick = onContinueAsGuest) { Text(stringResource(R.string.continue_guest)) }
    }
}
