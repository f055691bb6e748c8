/*
 * Admin dashboard counters decoded by Moshi; storage is a Long in bytes, so large totals don't
 * overflow an Int.
 */
package com.welvaza.ai.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DashboardDto(
    val total_users: Int,
    val active_premium_users: Int,
    val jobs_today: Int,
    val failed_jobs: Int,
    val tokens_today: Int,
    val storage_used_bytes: Long,
    val top_models_usage: List<ModelUsageDto>
)
