/*
 * Holds the JSON shape of one provider; a missing base_url parses as null.
 */
package com.welvaza.ai.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ProviderDto(
    val id: Int,
    val name: String,
    val display_name: String,
    val base_url: String? = null,
    val is_enabled: Boolean,
    val has_api_key: Boolean,
)
