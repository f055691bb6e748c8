package com.welvaza.ai.presentation

import androidx.compose.runtime.Composable
import com.welvaza.ai.domain.model.AdminDashboard
import com.welvaza.ai.domain.model.AdminModel
import com.welvaza.ai.domain.model.AdminProvider
import com.welvaza.ai.domain.model.AdminSettingsBundle
import com.welvaza.ai.domain.model.FileJob
import com.welvaza.ai.domain.model.SessionUser
import com.welvaza.ai.presentation.viewmodel.AdminUiState

// PLACEHOLDERS: to be written.
@Composable internal fun AdminSectionTabItem(section: AdminSection, currentSection: AdminSection, onClick: () -> Unit) {}
@Composable internal fun OverviewDashboard(dashboard: AdminDashboard) {}
@Composable internal fun OverviewRefresh(onRefresh: () -> Unit, state: AdminUiState) {}
@Composable internal fun OverviewError(message: String) {}
@Composable internal fun OverviewFooter(onBack: () -> Unit) {}
@Composable internal fun UserRow(user: SessionUser, selectedUserId: String, onSelect: (SessionUser) -> Unit, onToggleBlocked: () -> Unit) {}
@Composable internal fun UserEditor(
    user: SessionUser,
    role: String, onRoleChange: (String) -> Unit,
    plan: String, onPlanChange: (String) -> Unit,
    subscriptionStatus: String, onSubscriptionStatusChange: (String) -> Unit,
    subscriptionProvider: String, onSubscriptionProviderChange: (String) -> Unit,
    subscriptionId: String, onSubscriptionIdChange: (String) -> Unit,
    dailyFiles: String, onDailyFilesChange: (String) -> Unit,
    dailyTokens: String, onDailyTokensChange: (String) -> Unit,
    maxSize: String, onMaxSizeChange: (String) -> Unit,
    actionRunning: Boolean,
    onSave: (SessionUser) -> Unit,
) {}
@Composable internal fun ProviderRow(provider: AdminProvider, selectedProviderId: Int, onSelect: (AdminProvider) -> Unit, onToggleEnabled: () -> Unit) {}
@Composable internal fun ProviderEditor(
    provider: AdminProvider?,
    name: String, onNameChange: (String) -> Unit,
    displayName: String, onDisplayNameChange: (String) -> Unit,
    baseUrl: String, onBaseUrlChange: (String) -> Unit,
    apiKey: String, onApiKeyChange: (String) -> Unit,
    enabled: Boolean, onEnabledChange: (Boolean) -> Unit,
    actionRunning: Boolean,
    onSave: (AdminProvider, String) -> Unit,
) {}
@Composable internal fun ModelRow(model: AdminModel, selectedModelId: Int, onSelect: (AdminModel) -> Unit) {}
@Composable internal fun ModelEditor(model: AdminModel?, form: AdminModelForm, onFormChange: (AdminModelForm) -> Unit, actionRunning: Boolean, onSave: (AdminModel) -> Unit) {}
@Composable internal fun SettingsEditor(form: AdminSettingsBundle, onFormChange: (AdminSettingsBundle) -> Unit, actionRunning: Boolean, onSave: (AdminSettingsBundle) -> Unit) {}
@Composable internal fun JobRow(job: FileJob, actionRunning: Boolean, onRetry: (String) -> Unit, onDelete: (String) -> Unit) {}
