/*
 * Room access to the job_history table: replace rows by id in bulk, delete them all, or observe
 * every row sorted by createdAt descending as a flow that emits again when the table changes.
 */
package com.welvaza.ai.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface JobHistoryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<JobHistoryEntity>)

    @Query("DELETE FROM job_history")
    suspend fun clear()

    @Query("SELECT * FROM job_history ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<JobHistoryEntity>>
}
