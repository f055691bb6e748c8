/*
 * Holds the JSON shape of one model as Moshi maps it, with its provider, capabilities, allowed
 * plans, cost multiplier and priority.
 */
package com.welvaza.ai.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ModelDto(
    val id: Int,
    val provider_id: Int,
    val provider_name: String,
    val provider_display_name: String,
    val model_name: String,
    val display_name: String,
    val is_enabled: Boolean,
    val capabilities: ModelCapabilitiesDto,
    val allowed_plans: List<String>,
    val cost_multiplier: Double,
    val priority: Int,
)
