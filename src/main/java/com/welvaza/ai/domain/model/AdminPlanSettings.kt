/*
 * Per-plan limits and feature flags, covering daily, monthly and per-file caps plus allowed file
 * types.
 */
package com.welvaza.ai.domain.model

/**
 * historyLimit is the only nullable field and defaults to null.
 */
data class AdminPlanSettings(
    val id: Int,
    val planName: String,
    val dailyFileLimit: Int,
    val dailyTokenLimit: Int,
    val monthlyFileLimit: Int,
    val maxFileSizeMb: Int,
    val maxPagesPdf: Int,
    val allowDocx: Boolean,
    val allowXlsx: Boolean,
    val allowPdf: Boolean,
    val allowImages: Boolean,
    val allowBatch: Boolean,
    val allowHistory: Boolean,
    val resultTtlHours: Int,
    val enabledModelIds: List<Int>,
    val historyLimit: Int? = null,
)
