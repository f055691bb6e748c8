/*
 * Holds the usage limits, allowed file types and today's usage counts, parsed from JSON whose keys
 * match the snake_case property names.
 */
package com.welvaza.ai.data.remote

import com.squareup.moshi.JsonClass

/**
 * Every property except history_limit has no default, so the generated adapter needs each of those
 * keys in the JSON.
 */
@JsonClass(generateAdapter = true)
data class LimitsDto(
    val daily_file_limit: Int,
    val daily_token_limit: Int,
    val monthly_file_limit: Int,
    val max_file_size_mb: Int,
    val max_pages_pdf: Int,
    val result_ttl_hours: Int,
    val allow_docx: Boolean,
    val allow_xlsx: Boolean,
    val allow_pdf: Boolean,
    val allow_images: Boolean,
    val allow_batch: Boolean,
    val allow_history: Boolean,
    val history_limit: Int? = null,
    val enabled_model_ids: List<Int>,
    val files_used_today: Int,
    val tokens_used_today: Int
)
