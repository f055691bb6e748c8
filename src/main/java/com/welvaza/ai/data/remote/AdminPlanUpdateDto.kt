package com.welvaza.ai.data.remote

import com.squareup.moshi.JsonClass

// Full plan update payload.
@JsonClass(generateAdapter = true)
data class AdminPlanUpdateDto(
    val daily_file_limit: Int,
    val daily_token_limit: Int,
    val monthly_file_limit: Int,
    val max_file_size_mb: Int,
    val max_pages_pdf: Int,
    val allow_docx: Boolean,
    val allow_xlsx: Boolean,
    val allow_pdf: Boolean,
    val allow_images: Boolean,
    val allow_batch: Boolean,
    val allow_history: Boolean,
    val result_ttl_hours: Int,
    val enabled_model_ids: List<Int>,

    // Nullable numeric limit.
    val history_limit: Int? = null,
)
