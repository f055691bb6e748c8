/*
 * Describes one job record as decoded from JSON by Moshi, with snake_case property names matching
 * the JSON keys directly.
 */
package com.welvaza.ai.data.remote

import com.squareup.moshi.JsonClass

/**
 * The generated adapter treats fields with a null default as optional, while a missing or null
 * value for any other field makes decoding fail.
 */
@JsonClass(generateAdapter = true)
data class JobDto(
    val id: String,
    val user_id: String,
    val original_filename: String,
    val file_type: String,
    val mime_type: String,
    val file_size: Int,
    val command_text: String,
    val selected_model_id: Int,
    val status: String,
    val progress: Int,
    val stage: String,
    val error_message: String? = null,
    val plan_json: Map<String, Any>? = null,
    val applied_actions_json: List<Map<String, Any>>? = null,
    val warnings_json: List<String>? = null,
    val tokens_input: Int,
    val tokens_output: Int,
    val created_at: String,
    val updated_at: String,
    val expires_at: String? = null,
    val download_token: String,
    val public_download_enabled: Boolean
)
