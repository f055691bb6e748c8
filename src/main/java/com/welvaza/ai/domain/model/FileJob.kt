/*
 * Immutable snapshot of one file job: command text, status, progress, stage, warnings, untyped
 * applied-action maps, creation time and optional expiry.
 */
package com.welvaza.ai.domain.model

data class FileJob(
    val id: String,
    val fileName: String,
    val fileType: String,
    val commandText: String,
    val status: String,
    val progress: Int,
    val stage: String,
    val warnings: List<String>,
    val appliedActions: List<Map<String, Any>>,
    val expiresAt: String?,
    val createdAt: String,
    val selectedModelId: Int,
)
