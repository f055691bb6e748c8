/*
 * Immutable record pairing a page URL and a direct URL with a file name.
 */
package com.welvaza.ai.domain.model

data class DownloadInfo(
    val pageUrl: String,
    val directUrl: String,
    val fileName: String,
)
