/*
 * Holds the terms and privacy URLs, and a missing key becomes an empty string.
 */
package com.welvaza.ai.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UiConfigDto(
    val terms_url: String = "",
    val privacy_url: String = ""
)
