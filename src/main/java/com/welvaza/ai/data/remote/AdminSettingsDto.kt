package com.welvaza.ai.data.remote

import com.squareup.moshi.JsonClass

// App settings (4 configs), shared by the settings response and the settings
// update so a full update can reuse the parsed object.
@JsonClass(generateAdapter = true)
data class AdminSettingsDto(
    val billing_config: BillingConfigDto = BillingConfigDto(),
    val storage_config: StorageConfigDto = StorageConfigDto(),
    val security_config: SecurityConfigDto = SecurityConfigDto(),
    val ui_config: UiConfigDto = UiConfigDto(),
)
