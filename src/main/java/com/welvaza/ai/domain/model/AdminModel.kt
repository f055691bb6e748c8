/*
 * Immutable admin view of one model and the provider it belongs to.
 */
package com.welvaza.ai.domain.model

/**
 * Only id is nullable, and provider names default to empty strings.
 */
data class AdminModel(
    val id: Int? = null,
    val providerId: Int,
    val providerName: String = "",
    val providerDisplayName: String = "",
    val modelName: String,
    val displayName: String,
    val isEnabled: Boolean,
    val capabilities: Map<String, Any>,
    val allowedPlans: List<String>,
    val costMultiplier: Double,
    val priority: Int,
)
