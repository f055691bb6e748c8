/*
 * Builds the native admin screen for users, providers, models, plans, settings and file jobs.
 * NativeAdminScreen reads the view model's UI state, asks it to refresh once, and shows a spinner
 * until the first dashboard arrives. After that it renders a tab row and the chosen section. Each
 * section keeps its own editable form state, keyed to the selected item or incoming data, so a new
 * selection or a changed list resets the fields. Edits go back only through view-model callbacks
 * passed down as method references. Helper functions draw labelled switches and text fields and
 * turn a model's untyped capability map into form fields.
 */
package com.welvaza.ai.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welvaza.ai.domain.model.AdminModel
import com.welvaza.ai.domain.model.AdminPlanSettings
import com.welvaza.ai.domain.model.AdminProvider
import com.welvaza.ai.domain.model.AdminSettingsBundle
import com.welvaza.ai.domain.model.FileJob
import com.welvaza.ai.domain.model.SessionUser
import com.welvaza.ai.presentation.components.GradientHeader
import com.welvaza.ai.presentation.viewmodel.AdminUiState
import com.welvaza.ai.presentation.viewmodel.AdminViewModel

/**
 * Root composable: all data comes from viewModel.uiState, and every user action is forwarded to a
 * view-model method. The only state held here is which section is shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NativeAdminScreen(
    viewModel: AdminViewModel,
    onBack: () -> Unit,
) {
    val state by viewModel.uiState.collectAsState()
    // rememberSaveable keeps the chosen tab across configuration changes and process recreation;
    // it starts on Overview.
    var currentSection by rememberSaveable { mutableStateOf(AdminSection.Overview) }

    // The Unit key makes this run once each time the screen enters composition, not on every
    // recomposition. Later refreshes come from the Overview refresh control.
    LaunchedEffect(Unit) {
        viewModel.refresh()
    }

    // The full-screen spinner shows only before any dashboard exists. Once a dashboard is loaded,
    // later reloads leave the content visible. The early return skips the Scaffold entirely.
    if (state.loading && state.dashboard == null) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            CircularProgressIndicator()
        }
        return
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Админ-панель") },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            GradientHeader(
                title = "Админ-панель",
                subtitle = "Нативное управление пользователями, моделями, тарифами, провайдерами и настройками.",
            )

            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each AdminSection entry becomes one tab, in declaration order. Clicking a tab
                // only changes the local currentSection, which recomposes the when block below.
                items(AdminSection.entries) { section ->
                    AdminSectionTabItem(
                        section = section,
                        currentSection = currentSection,
                        onClick = { currentSection = section },
                    )
                }
            }

            // The when covers every AdminSection value, so adding a new entry will fail to compile
            // until a branch is added here.
            when (currentSection) {
                AdminSection.Overview -> OverviewSection(
                    state = state,
                    onRefresh = viewModel::refresh,
                    onBack = onBack,
                )
                AdminSection.Users -> UsersSection(
                    users = state.users,
                    actionRunning = state.actionRunning,
                    onSave = viewModel::saveUser,
                    onToggleBlocked = viewModel::toggleUserBlocked,
                    onSetPlan = viewModel::setUserPlan,
                )
                AdminSection.Providers -> ProvidersSection(
                    providers = state.providers,
                    actionRunning = state.actionRunning,
                    onSave = viewModel::saveProvider,
                    onToggleEnabled = viewModel::toggleProvider,
                )
                AdminSection.Models -> ModelsSection(
                    models = state.models,
                    providers = state.providers,
                    actionRunning = state.actionRunning,
                    onSave = viewModel::saveModel,
                )
                AdminSection.Plans -> PlansSection(
                    plans = state.plans,
                    actionRunning = state.actionRunning,
                    onSave = viewModel::savePlan,
                )
                AdminSection.Settings -> SettingsSection(
                    settings = state.settings,
                    actionRunning = state.actionRunning,
                    onSave = viewModel::saveSettings,
                )
                AdminSection.Jobs -> JobsSection(
                    jobs = state.jobs,
                    actionRunning = state.actionRunning,
                    onRetry = viewModel::retryJob,
                    onDelete = viewModel::deleteJob,
                )
            }
        }
    }
}

@Composable
private fun OverviewSection(
    state: AdminUiState,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The dashboard item is added only when a dashboard is present. The error item below
        // follows the same rule, so the list can have two to four items.
        state.dashboard?.let { dashboard ->
            item { OverviewDashboard(dashboard = dashboard) }
        }
        item {
            OverviewRefresh(
                onRefresh = onRefresh,
                state = state
            )
        }
        state.error?.let { message ->
            item { OverviewError(message = message) }
        }
        item {
            OverviewFooter(onBack = onBack)
        }
    }
}

@Composable
private fun UsersSection(
    users: List<SessionUser>,
    actionRunning: Boolean,
    onSave: (SessionUser) -> Unit,
    onToggleBlocked: (SessionUser) -> Unit,
    onSetPlan: (SessionUser, String) -> Unit,
) {
    // Keying on the users list resets the selection to the first user whenever a list unequal to
    // the previous one arrives. An empty list gives an empty id.
    var selectedUserId by rememberSaveable(users) {
        mutableStateOf(users.firstOrNull()?.id.orEmpty())
    }
    // If the saved id no longer matches anyone, for example because that user vanished after a
    // reload, the first user is used. With no users this is null and no editor is shown.
    val selectedUser = users.firstOrNull { it.id == selectedUserId } ?: users.firstOrNull()
    // These fields are keyed by the selected user's id. Picking another user reloads them from
    // that user and drops unsaved edits. A refreshed copy of the same user keeps the local edits,
    // because the id key is unchanged. Plain remember means the edits do not survive a
    // configuration change.
    var role by remember(selectedUser?.id) { mutableStateOf(selectedUser?.role.orEmpty()) }
    var plan by remember(selectedUser?.id) { mutableStateOf(selectedUser?.plan.orEmpty()) }
    var subscriptionStatus by remember(selectedUser?.id) { mutableStateOf(selectedUser?.subscriptionStatus.orEmpty()) }
    var subscriptionProvider by remember(selectedUser?.id) { mutableStateOf(selectedUser?.subscriptionProvider.orEmpty()) }
    var subscriptionId by remember(selectedUser?.id) { mutableStateOf(selectedUser?.subscriptionId.orEmpty()) }
    // Null overrides show as an empty field, and numbers show as text. For example,
    // dailyFileLimitOverride 50 gives "50", and null gives "".
    var dailyFiles by remember(selectedUser?.id) { mutableStateOf(selectedUser?.dailyFileLimitOverride?.toString().orEmpty()) }
    var dailyTokens by remember(selectedUser?.id) { mutableStateOf(selectedUser?.dailyTokenLimitOverride?.toString().orEmpty()) }
    var maxSize by remember(selectedUser?.id) { mutableStateOf(selectedUser?.maxFileSizeOverride?.toString().orEmpty()) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Each row's block and plan callbacks capture that row's own user. They act on the clicked
        // row whether or not it is the selected one.
        items(users) { user ->
            UserRow(
                user = user,
                selectedUserId = selectedUserId,
                onSelect = { selectedUserId = it.id },
                onToggleBlocked = { onToggleBlocked(user) },
                onSetPlan = { newPlan -> onSetPlan(user, newPlan) },
            )
        }

        // The editor is given the selected user plus every local field and its setter. It calls
        // onSave with whatever user value it builds.
        selectedUser?.let {
            item {
                UserEditor(
                    user = it,
                    role = role, onRoleChange = { value -> role = value },
                    plan = plan, onPlanChange = { value -> plan = value },
                    subscriptionStatus = subscriptionStatus, onSubscriptionStatusChange = { value -> subscriptionStatus = value },
                    subscriptionProvider = subscriptionProvider, onSubscriptionProviderChange = { value -> subscriptionProvider = value },
                    subscriptionId = subscriptionId, onSubscriptionIdChange = { value -> subscriptionId = value },
                    dailyFiles = dailyFiles, onDailyFilesChange = { value -> dailyFiles = value },
                    dailyTokens = dailyTokens, onDailyTokensChange = { value -> dailyTokens = value },
                    maxSize = maxSize, onMaxSizeChange = { value -> maxSize = value },
                    actionRunning = actionRunning,
                    onSave = onSave,
                )
            }
        }
    }
}

@Composable
private fun ProvidersSection(
    providers: List<AdminProvider>,
    actionRunning: Boolean,
    onSave: (AdminProvider, String) -> Unit,
    onToggleEnabled: (AdminProvider) -> Unit,
) {
    // With an empty list the selection defaults to 0. Unlike the users section, there is no
    // fallback to the first entry, so selectedProvider may be null.
    var selectedProviderId by rememberSaveable(providers) { mutableStateOf(providers.firstOrNull()?.id ?: 0) }
    val selectedProvider = providers.firstOrNull { it.id == selectedProviderId }
    var name by remember(selectedProvider?.id) { mutableStateOf(selectedProvider?.name.orEmpty()) }
    var displayName by remember(selectedProvider?.id) { mutableStateOf(selectedProvider?.displayName.orEmpty()) }
    var baseUrl by remember(selectedProvider?.id) { mutableStateOf(selectedProvider?.baseUrl.orEmpty()) }
    // The API key field always starts blank for every selection; it is never filled from the
    // provider.
    var apiKey by remember(selectedProvider?.id) { mutableStateOf("") }
    // Enabled starts true when no provider is selected.
    var enabled by remember(selectedProvider?.id) { mutableStateOf(selectedProvider?.isEnabled ?: true) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        items(providers) { provider ->
            ProviderRow(
                provider = provider,
                selectedProviderId = selectedProviderId,
                onSelect = { selectedProviderId = it.id },
                onToggleEnabled = { onToggleEnabled(provider) },
            )
        }
        // The editor is always rendered, even when selectedProvider is null, and receives all the
        // local field values and setters.
        item {
            ProviderEditor(
                provider = selectedProvider,
                name = name,
                onNameChange = { name = it },
                displayName = displayName,
                onDisplayNameChange = { displayName = it },
                baseUrl = baseUrl,
                onBaseUrlChange = { baseUrl = it },
                apiKey = apiKey,
                onApiKeyChange = { apiKey = it },
                enabled = enabled,
                onEnabledChange = { enabled = it },
                actionRunning = actionRunning,
                onSave = onSave,
            )
        }
    }
}

@Composable
private fun ModelsSection(
    models: List<AdminModel>,
    providers: List<AdminProvider>,
    actionRunning: Boolean,
    onSave: (AdminModel) -> Unit,
) {
    // Model ids can be null, so the selection is an Int defaulting to 0 for an empty list.
    var selectedModelId by rememberSaveable(models) { mutableStateOf(models.firstOrNull()?.id ?: 0) }
    val selectedModel = models.firstOrNull { it.id == selectedModelId }
    // The form is keyed on both the selected id and the providers list. It is rebuilt when the
    // selection changes or a new providers list arrives. When nothing matches, it is built from
    // the new-model template bound to the first provider's id, or 0 if there are no providers.
    var form by remember(selectedModel?.id, providers) {
        mutableStateOf((selectedModel ?: newAdminModel(providers.firstOrNull()?.id ?: 0)).toForm())
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        items(models) { model ->
            ModelRow(
                model = model,
                selectedModelId = selectedModelId,
                onSelect = { selectedModelId = it.id ?: 0 },
            )
        }
        item {
            ModelEditor(
                model = selectedModel,
                form = form,
                onFormChange = { form = it },
                actionRunning = actionRunning,
                onSave = onSave,
            )
        }
    }
}

@Composable
private fun PlansSection(
    plans: List<AdminPlanSettings>,
    actionRunning: Boolean,
    onSave: (AdminPlanSettings) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Plans have no shared form here; each PlanRow receives its plan and calls onSave on its
        // own.
        items(plans) { plan ->
            PlanRow(plan = plan, actionRunning = actionRunning, onSave = onSave)
        }
    }
}

@Composable
private fun SettingsSection(
    settings: AdminSettingsBundle,
    actionRunning: Boolean,
    onSave: (AdminSettingsBundle) -> Unit,
) {
    // Local edits are replaced whenever a settings value unequal to the previous one arrives, for
    // example after a save and reload.
    var form by remember(settings) { mutableStateOf(settings) }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            SettingsEditor(form = form, onFormChange = { form = it }, actionRunning = actionRunning, onSave = onSave)
        }
    }
}

@Composable
private fun JobsSection(
    jobs: List<FileJob>,
    actionRunning: Boolean,
    onRetry: (String) -> Unit,
    onDelete: (String) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Retry and delete callbacks take a String, so each JobRow passes the job's identifier
        // rather than the FileJob.
        items(jobs) { job ->
            JobRow(job = job, actionRunning = actionRunning, onRetry = onRetry, onDelete = onDelete)
        }
    }
}

/**
 * Labelled switch row used by the editors. The caller owns the Boolean, and this row only reports
 * toggles through onChange.
 */
@Composable
internal fun CapabilitySwitch(
    label: String,
    value: Boolean,
    onChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // The 16dp top padding lines the label up with the switch, since the row aligns children
        // to the top.
        Text(text = label, modifier = Modifier.padding(top = 16.dp))
        Switch(checked = value, onCheckedChange = onChange)
    }
}

/**
 * Full-width outlined text field for a single string value held by the caller. Every keystroke
 * goes through onChange.
 */
@Composable
internal fun PlanField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
    )
}

/**
 * Flattens a model into string and boolean form fields. The capability map is untyped, so each
 * flag is safe-cast to Boolean and defaults to false when missing or of another type; a "vision"
 * stored as the string "true" becomes false. pdf_edit is kept as text and defaults to "partial".
 * Token limits must be numbers and are truncated to Int, so 128000.0 gives "128000", and a missing
 * limit gives "0". Allowed plans are joined with commas, so ["free","pro"] gives "free,pro".
 */
private fun AdminModel.toForm(): AdminModelForm = AdminModelForm(
    providerId = providerId.toString(),
    modelName = modelName,
    displayName = displayName,
    enabled = isEnabled,
    allowedPlans = allowedPlans.joinToString(","),
    costMultiplier = costMultiplier.toString(),
    priority = priority.toString(),
    text = capabilities["text"] as? Boolean ?: false,
    vision = capabilities["vision"] as? Boolean ?: false,
    docxEdit = capabilities["docx_edit"] as? Boolean ?: false,
    xlsxEdit = capabilities["xlsx_edit"] as? Boolean ?: false,
    pdfRead = capabilities["pdf_read"] as? Boolean ?: false,
    pdfEdit = (capabilities["pdf_edit"] ?: "partial").toString(),
    imageEdit = capabilities["image_edit"] as? Boolean ?: false,
    maxInputTokens = (capabilities["max_input_tokens"] as? Number)?.toInt()?.toString() ?: "0",
    maxOutputTokens = (capabilities["max_output_tokens"] as? Number)?.toInt()?.toString() ?: "0",
)

// Template for a model that does not exist yet, bound to the given provider.
private fun newAdminModel(providerId: Int): AdminModel =
    AdminModel(
        id = null,
        providerId = providerId,
        modelName = "",
        displayName = "",
        isEnabled = false,
        capabilities = mapOf(
            "text" to true,
            "vision" to true,
            "docx_edit" to true,
            "xlsx_edit" to true,
            "pdf_read" to true,
            "pdf_edit" to "partial",
            "image_edit" to false,
            "max_input_tokens" to 128000,
            "max_output_tokens" to 8192,
        ),
        allowedPlans = listOf("free"),
        costMultiplier = 1.0,
        priority = 100,
    )
