/*
 * Reads and writes job-history rows in the job_history table through Room, implementing
 * JobHistoryDao. upsertAll and clear are suspending writes run through CoroutinesRoom, each in its
 * own transaction. observeAll returns a Flow that re-runs its query whenever job_history is
 * invalidated, so writes made here reach its collectors without extra calls. The insertion adapter
 * and the delete statement are built once in the constructor and reused by every later call.
 */
package com.welvaza.ai.data.local;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public final class JobHistoryDao_Impl implements JobHistoryDao {
  private final RoomDatabase __db;

  /**
   * Built once and reused for every upsert; it binds each entity's ten fields to the statement's
   * ten placeholders.
   */
  private final EntityInsertionAdapter<JobHistoryEntity> __insertionAdapterOfJobHistoryEntity;

  /**
   * Pooled DELETE statement; each use must acquire it and then release it.
   */
  private final SharedSQLiteStatement __preparedStmtOfClear;

  public JobHistoryDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfJobHistoryEntity = new EntityInsertionAdapter<JobHistoryEntity>(__db) {
      @Override
      protected String createQuery() {
        // With OR REPLACE, a row that collides with an existing row on a unique constraint
        // replaces that row instead of aborting the insert.
        return "INSERT OR REPLACE INTO `job_history` (`id`,`fileName`,`fileType`,`status`,`stage`,`progress`,`modelId`,`expiresAt`,`createdAt`,`downloadToken`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final JobHistoryEntity entity) {
        // Placeholder indexes are 1-based and follow the column list above. Only expiresAt (8) and
        // downloadToken (10) are checked for null; the other text columns are bound directly, so
        // they are expected to be non-null.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getFileName());
        statement.bindString(3, entity.getFileType());
        statement.bindString(4, entity.getStatus());
        statement.bindString(5, entity.getStage());
        // The int progress and modelId are widened to long, because bindLong is the only integer
        // binder.
        statement.bindLong(6, entity.getProgress());
        statement.bindLong(7, entity.getModelId());
        if (entity.getExpiresAt() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getExpiresAt());
        }
        statement.bindString(9, entity.getCreatedAt());
        if (entity.getDownloadToken() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getDownloadToken());
        }
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM job_history";
        return _query;
      }
    };
  }

  @Override
  public Object upsertAll(final List<JobHistoryEntity> items,
      final Continuation<? super Unit> $completion) {
    // The true flag marks this as transactional work for CoroutinesRoom; the callable then opens
    // the transaction itself.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // One transaction covers the whole list, so the batch is all-or-nothing. If any row
        // throws, endTransaction runs without setTransactionSuccessful and every row rolls back.
        // An empty list commits with no change.
        __db.beginTransaction();
        try {
          __insertionAdapterOfJobHistoryEntity.insert(items);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object clear(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The release in the outer finally returns the statement to the pool even when the delete
        // or the transaction throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
        try {
          __db.beginTransaction();
          try {
            // Removes every row. Observers of observeAll are then re-queried and receive an empty
            // list.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClear.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<JobHistoryEntity>> observeAll() {
    // createdAt is stored as text, so this orders newest-first by string comparison; that matches
    // time order only if the stored strings sort that way.
    final String _sql = "SELECT * FROM job_history ORDER BY createdAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false means the read runs outside a transaction. The table array names which table's changes
    // make the flow re-run this callable.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"job_history"}, new Callable<List<JobHistoryEntity>>() {
      @Override
      public List<JobHistoryEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name, so the column order of SELECT * does not matter. A missing
          // column throws instead of reading the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfFileType = CursorUtil.getColumnIndexOrThrow(_cursor, "fileType");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfStage = CursorUtil.getColumnIndexOrThrow(_cursor, "stage");
          final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
          final int _cursorIndexOfModelId = CursorUtil.getColumnIndexOrThrow(_cursor, "modelId");
          final int _cursorIndexOfExpiresAt = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAt");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfDownloadToken = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadToken");
          // Sized to the cursor's row count, so the list does not grow while rows are added.
          final List<JobHistoryEntity> _result = new ArrayList<JobHistoryEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            final String _tmpFileType;
            _tmpFileType = _cursor.getString(_cursorIndexOfFileType);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpStage;
            _tmpStage = _cursor.getString(_cursorIndexOfStage);
            final int _tmpProgress;
            _tmpProgress = _cursor.getInt(_cursorIndexOfProgress);
            final int _tmpModelId;
            _tmpModelId = _cursor.getInt(_cursorIndexOfModelId);
            final String _tmpExpiresAt;
            // Nullable columns are tested with isNull first, so a SQL NULL becomes a Java null.
            if (_cursor.isNull(_cursorIndexOfExpiresAt)) {
              _tmpExpiresAt = null;
            } else {
              _tmpExpiresAt = _cursor.getString(_cursorIndexOfExpiresAt);
            }
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            final String _tmpDownloadToken;
            if (_cursor.isNull(_cursorIndexOfDownloadToken)) {
              _tmpDownloadToken = null;
            } else {
              _tmpDownloadToken = _cursor.getString(_cursorIndexOfDownloadToken);
            }
            final JobHistoryEntity _item = new JobHistoryEntity(_tmpId,_tmpFileName,_tmpFileType,_tmpStatus,_tmpStage,_tmpProgress,_tmpModelId,_tmpExpiresAt,_tmpCreatedAt,_tmpDownloadToken);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The query object is shared by every re-run of the flow, so it is released only when the
        // callable itself is finalized.
        _statement.release();
      }
    });
  }

  /**
   * Returns an empty list because every column maps directly to a String or an int.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
