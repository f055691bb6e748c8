/*
 * Immutable snapshot of the admin data and flags. Every list starts empty and the settings bundle
 * starts at its defaults, so a screen can render before any load completes.
 */
package com.welvaza.ai.presentation.viewmodel

import com.welvaza.ai.domain.model.AdminDashboard
import com.welvaza.ai.domain.model.AdminModel
import com.welvaza.ai.domain.model.AdminPlanSettings
import com.welvaza.ai.domain.model.AdminProvider
import com.welvaza.ai.domain.model.AdminSettingsBundle
import com.welvaza.ai.domain.model.FileJob
import com.welvaza.ai.domain.model.SessionUser

/**
 * loading and actionRunning are separate flags, so an action in progress can be tracked apart from
 * a data load.
 */
data class AdminUiState(
    val loading: Boolean = false,
    val dashboard: AdminDashboard? = null,
    val users: List<SessionUser> = emptyList(),
    val jobs: List<FileJob> = emptyList(),
    val providers: List<AdminProvider> = emptyList(),
    val models: List<AdminModel> = emptyList(),
    val plans: List<AdminPlanSettings> = emptyList(),
    val settings: AdminSettingsBundle = AdminSettingsBundle(),
    val actionRunning: Boolean = false,
    val error: String? = null,
)
