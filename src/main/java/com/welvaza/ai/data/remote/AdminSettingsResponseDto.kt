package com.welvaza.ai.data.remote

import com.squareup.moshi.JsonClass

// Wrapper for the settings response ({"settings": {...}}).
@JsonClass(generateAdapter = true)
data class AdminSettingsResponseDto(
    val settings: AdminSettingsDto,
)
