/*
 * Moshi-generated adapter reads storage settings from JSON, and any absent field takes the default
 * shown.
 */
package com.welvaza.ai.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class StorageConfigDto(
    val result_ttl_hours_default: Int = 24,
    val public_download_links_enabled: Boolean = false,
    val max_upload_size_mb_global: Int = 100
)
