/*
 * Download details for a job; expires_at is optional and stays null when the server omits it.
 */
package com.welvaza.ai.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class JobDownloadInfoDto(
    val page_url: String,
    val direct_url: String,
    val expires_at: String? = null,
    val file_name: String
)
