package com.welvaza.ai.data.remote

import com.squareup.moshi.JsonClass

// Provider update payload. base_url and api_key are optional and default to null;
// is_enabled is required.
@JsonClass(generateAdapter = true)
data class AdminProviderUpdateDto(
    val name: String,
    val display_name: String,
    val base_url: String? = null,
    val api_key: String? = null,
    val is_enabled: Boolean,
)
