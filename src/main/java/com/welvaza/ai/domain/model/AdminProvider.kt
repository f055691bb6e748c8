package com.welvaza.ai.domain.model

/**
 * Domain model for an AI provider managed via admin panel.
 */
data class AdminProvider(
    val id: Int,
    val name: String,
    val displayName: String,
    val baseUrl: String?,
    val isEnabled: Boolean,
    val hasApiKey: Boolean
)
