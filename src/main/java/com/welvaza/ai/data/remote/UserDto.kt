/*
 * Moshi-parsed user record whose snake_case property names match the JSON keys, so renaming a
 * property changes the key it expects.
 */
package com.welvaza.ai.data.remote

import com.squareup.moshi.JsonClass

/**
 * Only the nullable fields may be absent, and every other field is required in the JSON.
 */
@JsonClass(generateAdapter = true)
data class UserDto(
    val id: String,
    val email: String,
    val role: String,
    val plan: String,
    val subscription_status: String,
    val subscription_provider: String? = null,
    val subscription_id: String? = null,
    val daily_file_limit_override: Int? = null,
    val daily_token_limit_override: Int? = null,
    val max_file_size_override: Int? = null,
    val is_blocked: Boolean,
    val created_at: String,
    val updated_at: String
)
