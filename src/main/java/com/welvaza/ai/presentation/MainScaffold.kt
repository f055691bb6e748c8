/*
 * Shows the main screen: a bottom bar of four tabs above the content of the selected tab. The
 * selected tab is a route string kept in saved state. A tab click only changes that string, and
 * the body recomposes into the matching tab. Home, History and Premium each get a view model from
 * the shared factory, while Premium and Profile also read the session view model passed in. The
 * screen leaves itself only through the callbacks, which the tabs call with a picked file Uri or a
 * job id.
 */
package com.welvaza.ai.presentation

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welvaza.ai.R
import com.welvaza.ai.domain.model.UsageLimits
import com.welvaza.ai.presentation.components.GradientHeader
import com.welvaza.ai.presentation.viewmodel.AppViewModelFactory
import com.welvaza.ai.presentation.viewmodel.HistoryViewModel
import com.welvaza.ai.presentation.viewmodel.HomeViewModel
import com.welvaza.ai.presentation.viewmodel.PremiumViewModel
import com.welvaza.ai.presentation.viewmodel.SessionViewModel

/**
 * The bar draws the tabs in this order, and the body looks tabs up here, so a tab missing from
 * this list can be neither picked nor shown.
 */
private val rootTabs = listOf(RootTab.Home, RootTab.History, RootTab.Premium, RootTab.Profile)

private fun RootTab.label(): Int = when (this) {
    RootTab.Home -> R.string.tab_home
    RootTab.History -> R.string.tab_history
    RootTab.Premium -> R.string.tab_premium
    RootTab.Profile -> R.string.tab_profile
}

@Composable
fun MainScaffold(
    viewModelFactory: AppViewModelFactory,
    sessionViewModel: SessionViewModel,
    onOpenEditor: (Uri) -> Unit,
    onOpenCreateFromScratch: () -> Unit,
    onNavigateToResult: (String) -> Unit,
    onOpenAdmin: () -> Unit,
) {
    // Starts on Home; rememberSaveable keeps the choice across configuration changes and
    // recreation of the activity.
    var currentRoute by rememberSaveable { mutableStateOf(RootTab.Home.route) }
    Scaffold(
        bottomBar = {
            NavigationBar {
                rootTabs.forEach { tab ->
                    NavigationBarItem(
                        selected = currentRoute == tab.route,
                        onClick = { currentRoute = tab.route },
                        icon = { Icon(tab.icon, contentDescription = null) },
                        label = { Text(stringResource(tab.label())) },
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding)) {
            // currentRoute is only ever set to a route taken from rootTabs, so first finds a tab;
            // a saved route matching none of them would throw NoSuchElementException.
            when (rootTabs.first { it.route == currentRoute }) {
                // viewModel returns the instance that the current ViewModelStoreOwner holds for
                // that class, so leaving a tab and coming back reuses its view model and state
                // instead of building a new one.
                RootTab.Home -> HomeTab(viewModel(factory = viewModelFactory), onOpenEditor, onOpenCreateFromScratch)
                RootTab.History -> HistoryTab(viewModel(factory = viewModelFactory), onNavigateToResult)
                RootTab.Premium -> PremiumTab(viewModel(factory = viewModelFactory), sessionViewModel)
                RootTab.Profile -> ProfileTab(sessionViewModel, onOpenAdmin)
            }
        }
    }
}

@Composable
private fun TabList(content: LazyListScope.() -> Unit) {
    // Gives every tab the same list frame: full size, 20 dp around the content and 16 dp between
    // items. Each tab adds its own items through the LazyListScope builder.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        content = content,
    )
}

@Composable
private fun TabCard(content: @Composable () -> Unit) {
    // Card frame shared by the usage, admin note and plan cards: 24 dp rounded corners, 20 dp
    // inner padding and 8 dp between lines.
    Card(shape = RoundedCornerShape(24.dp)) {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { content() }
    }
}

/** Today's use against the plan's daily limits. */
@Composable
private fun UsageCard(limits: UsageLimits) = TabCard {
    Text(stringResource(R.string.usage_today), style = MaterialTheme.typography.titleMedium)
    // Each line reads as used / limit: with no files used today and a limit of 3, the line shows
    // the files label followed by ": 0 / 3".
    Text(stringResource(R.string.usage_files) + ": ${limits.filesUsedToday} / ${limits.dailyFileLimit}")
    Text(stringResource(R.string.usage_tokens) + ": ${limits.tokensUsedToday} / ${limits.dailyTokenLimit}")
}

@Composable
private fun HomeTab(viewModel: HomeViewModel, onOpenEditor: (Uri) -> Unit, onOpenCreateFromScratch: () -> Unit) {
    // collectAsState recomposes the tab whenever the view model emits a new state.
    val state by viewModel.uiState.collectAsState()
    // The system picker hands back a Uri the app may read; a cancelled pick gives null.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let(onOpenEditor) }
    TabList {
        item { GradientHeader(title = stringResource(R.string.app_name), subtitle = stringResource(R.string.home_subtitle)) }
        state.limits?.let { limits -> item { UsageCard(limits) } }
        // An error adds its message and a retry button that calls refresh on the same view model.
        state.error?.let { message ->
            item {
                Text(message, color = MaterialTheme.colorScheme.error)
                TextButton(onClick = viewModel::refresh) { Text("Повторить") }
            }
        }
        item {
            Button(onClick = { picker.launch(arrayOf("*/*")) }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.choose_file)) }
        }
        item {
            OutlinedButton(onClick = onOpenCreateFromScratch, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.create_file_now)) }
        }
    }
}

@Composable
private fun HistoryTab(viewModel: HistoryViewModel, onNavigateToResult: (String) -> Unit) {
    // history is collected with an empty initial list, so the header and refresh button show
    // before the first list arrives.
    val jobs by viewModel.history.collectAsState(initial = emptyList())
    TabList {
        item { GradientHeader(title = stringResource(R.string.history), subtitle = stringResource(R.string.history_subtitle)) }
        item { TextButton(onClick = viewModel::refresh) { Text("Обновить") } }
        // Keying items by job id keeps each card tied to its job when a refresh reorders the list.
        // LazyColumn needs these keys to be unique, so two jobs with one id would throw.
        items(jobs, key = { it.id }) { job ->
            Card(onClick = { onNavigateToResult(job.id) }, shape = RoundedCornerShape(24.dp), modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(job.fileName, style = MaterialTheme.typography.titleMedium)
                    Text("${job.fileType} • ${job.status} • ${job.stage}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(job.createdAt)
                    // A job with no expiresAt shows the none_value string after the TTL label.
                    Text(stringResource(R.string.result_ttl) + ": " + (job.expiresAt ?: stringResource(R.string.none_value)))
                }
            }
        }
    }
}

@Composable
private fun PremiumTab(viewModel: PremiumViewModel, sessionViewModel: SessionViewModel) {
    val state by viewModel.uiState.collectAsState()
    val session by sessionViewModel.uiState.collectAsState()
    // The Context is read during composition and handed to startCheckout from the click lambda,
    // which cannot read composition locals itself.
    val context = LocalContext.current
    TabList {
        item { GradientHeader(title = stringResource(R.string.premium_screen_title), subtitle = stringResource(R.string.premium_screen_subtitle)) }
        // The admin note shows only when the role is exactly "admin"; a guest has no user and
        // never sees it.
        if (session.user?.role == "admin") {
            item {
                TabCard {
                    Text(stringResource(R.string.premium_admin_title), style = MaterialTheme.typography.titleMedium)
                    Text(stringResource(R.string.premium_admin_text))
                }
            }
        }
        // One card per plan, in the order the view model holds them, followed by the usage card
        // and any error.
        items(state.plans) { plan ->
            TabCard {
                Text(plan.priceDisplay, style = MaterialTheme.typography.titleLarge)
                Text(plan.description)
                plan.features.forEach { Text("• $it") }
                // The plan's id is the billing interval that the checkout takes.
                Button(onClick = { viewModel.startCheckout(plan.id, context) }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.buy_premium))
                }
            }
        }
        state.limits?.let { limits -> item { UsageCard(limits) } }
        state.error?.let { message -> item { Text(message, color = MaterialTheme.colorScheme.error) } }
    }
}

@Composable
private fun ProfileTab(sessionViewModel: SessionViewModel, onOpenAdmin: () -> Unit) {
    // The State is kept whole instead of unwrapped with by, because the profile items take the
    // State object itself; the switch below reads its value.
    val state = sessionViewModel.uiState.collectAsState()
    TabList {
        item { ProfileHeaderItem(state)(this) }
        item { ProfileCard(onOpenAdmin, sessionViewModel, state)(this) }
        // The switch shows the session's stored dark-mode flag and passes clicks to
        // toggleDarkMode.
        item { CapabilitySwitch("Тёмная тема", state.value.session.darkModeEnabled, sessionViewModel::toggleDarkMode) }
    }
}
