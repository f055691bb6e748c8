/*
 * Every field has a default, so missing keys parse as an empty list or false.
 */
package com.welvaza.ai.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SecurityConfigDto(
    val allowed_mime_types: List<String> = emptyList(),
    val maintenance_mode: Boolean = false,
    val guest_mode_enabled: Boolean = false,
)
