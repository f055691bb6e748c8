/*
 * Immutable user record: id, email, role, plan, block flag, subscription fields, and nullable
 * per-user limit overrides that default to null.
 */
package com.welvaza.ai.domain.model

data class SessionUser(
    val id: String,
    val email: String,
    val role: String,
    val plan: String,
    val isBlocked: Boolean = false,
    val subscriptionStatus: String = "none",
    val subscriptionProvider: String? = null,
    val subscriptionId: String? = null,
    val dailyFileLimitOverride: Int? = null,
    val dailyTokenLimitOverride: Int? = null,
    val maxFileSizeOverride: Int? = null
)
