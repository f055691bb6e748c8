/*
 * Storage settings; defaults are a 24-hour result TTL, public links disabled and a 100 MB upload
 * cap.
 */
package com.welvaza.ai.domain.model

data class StorageConfig(
    val resultTtlHoursDefault: Int = 24,
    val publicDownloadLinksEnabled: Boolean = false,
    val maxUploadSizeMbGlobal: Int = 100
)
