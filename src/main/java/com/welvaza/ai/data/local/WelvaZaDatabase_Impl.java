/*
 * Room's concrete database for job_history. Its open helper creates or drops the table. On open,
 * it hooks the invalidation tracker to the database so observing queries learn of writes. The DAO
 * is built lazily once and then shared, and clearAllTables empties the table inside a transaction
 * off the main thread.
 */
package com.welvaza.ai.data.local;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Room database holding the job_history table; Room.databaseBuilder finds this class by the
 * _Impl suffix.
 */
public final class WelvaZaDatabase_Impl extends WelvaZaDatabase {
  /**
   * Volatile so the unlocked read in jobHistoryDao sees a DAO that another thread has fully built.
   */
  private volatile JobHistoryDao _jobHistoryDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // The 1 is the schema version declared on WelvaZaDatabase; the two trailing strings are the
    // schema identity that RoomOpenHelper checks against what the stored database records.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // Columns follow JobHistoryEntity; only expiresAt and downloadToken may be NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `job_history` (`id` TEXT NOT NULL, `fileName` TEXT NOT NULL, `fileType` TEXT NOT NULL, `status` TEXT NOT NULL, `stage` TEXT NOT NULL, `progress` INTEGER NOT NULL, `modelId` INTEGER NOT NULL, `expiresAt` TEXT, `createdAt` TEXT NOT NULL, `downloadToken` TEXT, PRIMARY KEY(`id`))");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `job_history`");
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // The invalidation tracker needs the open database before any flow can observe a table.
        mDatabase = db;
        internalInitInvalidationTracker(db);
      }
    }, "welvaza-job-history-1", "welvaza-job-history-1");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only job_history is tracked, with no shadow or view tables, so writes to it are what make
    // observeAll query again.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "job_history");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, since the delete blocks on disk.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `job_history`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public JobHistoryDao jobHistoryDao() {
    // Created once, on first use, and shared by every caller.
    if (_jobHistoryDao != null) {
      return _jobHistoryDao;
    }
    // The second null check under the lock keeps two threads that both saw null from building two
    // DAOs.
    synchronized (this) {
      if (_jobHistoryDao == null) {
        _jobHistoryDao = new JobHistoryDao_Impl(this);
      }
      return _jobHistoryDao;
    }
  }
}
