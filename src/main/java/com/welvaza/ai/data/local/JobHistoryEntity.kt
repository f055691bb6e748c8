package com.welvaza.ai.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row of the local job history; the columns follow JobHistoryDao_Impl's binding order.
 */
@Entity(tableName = "job_history")
data class JobHistoryEntity(
    @PrimaryKey val id: String,
    val fileName: String,
    val fileType: String,
    val status: String,
    val stage: String,
    val progress: Int,
    val modelId: Int,
    val expiresAt: String?,
    val createdAt: String,
    val downloadToken: String?,
)
