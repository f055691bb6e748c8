package com.welvaza.ai.domain.model

/**
 * An AI model the user may pick for a job, with what it can do per file kind as display text.
 */
data class AiModel(
    val id: Int,
    val displayName: String,
    val providerDisplayName: String,
    val capabilities: Map<String, String>
)
