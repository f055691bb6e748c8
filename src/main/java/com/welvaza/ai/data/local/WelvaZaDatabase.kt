/*
 * Room database at schema version 1, holding only the job_history table and handing out its DAO.
 */
package com.welvaza.ai.data.local

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [JobHistoryEntity::class], version = 1, exportSchema = false)
abstract class WelvaZaDatabase : RoomDatabase() {
    abstract fun jobHistoryDao(): JobHistoryDao
}
