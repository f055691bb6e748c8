/*
 * Carries an admin's change to a user's role, plan, block flag, limit overrides and subscription
 * fields.
 */
package com.welvaza.ai.data.remote

import com.squareup.moshi.JsonClass

/**
 * Every property defaults to null, and with Moshi's default settings null properties are left out
 * of the JSON, so only set fields are sent.
 */
@JsonClass(generateAdapter = true)
data class AdminUserUpdateDto(
    val role: String? = null,
    val plan: String? = null,
    val is_blocked: Boolean? = null,
    val daily_file_limit_override: Int? = null,
    val daily_token_limit_override: Int? = null,
    val max_file_size_override: Int? = null,
    val subscription_status: String? = null,
    val subscription_provider: String? = null,
    val subscription_id: String? = null,
)
