package com.welvaza.ai.domain.model

/**
 * Domain model for an AI model managed via admin panel.
 */
data class AiModel(
    val id: Int,
    val displayName: String,
    val providerDisplayName: String,
    val capabilities: Map<String, String>
)
