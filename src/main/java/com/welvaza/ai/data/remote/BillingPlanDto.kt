/*
 * Moshi-decoded billing plan from the server; checkout_url may be missing and then defaults to
 * null.
 */
package com.welvaza.ai.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BillingPlanDto(
    val plan_name: String,
    val price_display: String,
    val checkout_url: String? = null,
    val description: String,
    val features: List<String>
)
