/*
 * Holds one model's provider id, names, enabled flag, nested capabilities, plan names, cost
 * multiplier and priority as a single JSON object.
 */
package com.welvaza.ai.data.remote

import com.squareup.moshi.JsonClass

/**
 * Moshi's generated adapter uses each property name unchanged as its JSON key, so renaming a
 * property changes the wire format.
 */
@JsonClass(generateAdapter = true)
data class AdminModelUpsertDto(
    val provider_id: Int,
    val model_name: String,
    val display_name: String,
    val is_enabled: Boolean,
    val capabilities: ModelCapabilitiesDto,
    val allowed_plans: List<String>,
    val cost_multiplier: Double,
    val priority: Int,
)
