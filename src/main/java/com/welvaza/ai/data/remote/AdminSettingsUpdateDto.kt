package com.welvaza.ai.data.remote

import com.squareup.moshi.JsonClass

// Wrapper for the settings update request ({"settings": {...}}).
@JsonClass(generateAdapter = true)
data class AdminSettingsUpdateDto(
    val settings: AdminSettingsDto,
)
