/*
 * Carries out MeditationDatabase.DownloadDao against one RoomDatabase: insert and delete run
 * through reusable adapters inside a transaction, and the two lookups bind one string argument,
 * run a SELECT, and map the first row, if any, into a DownloadRecord. Column positions are looked
 * up by name on every read, so the mapping follows the column names rather than their order. Every
 * query statement and cursor is released in a finally block, whether the read succeeds or throws.
 */
package bd.org.qm.libmeditation.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import bd.org.qm.libmeditation.models.DownloadRecord;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class MeditationDatabaseDownloadDao_Impl implements MeditationDatabase.DownloadDao {
  /**
   * The database whose transactions and query pool every method below uses.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DownloadRecord> __insertionAdapterOfDownloadRecord;

  private final EntityDeletionOrUpdateAdapter<DownloadRecord> __deletionAdapterOfDownloadRecord;

  public MeditationDatabaseDownloadDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Binds recordId through nullif(?, 0): an id of 0 becomes NULL so the database assigns one,
    // while any other value, for example 7, is inserted as given.
    this.__insertionAdapterOfDownloadRecord = new EntityInsertionAdapter<DownloadRecord>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `downloadRecords` (`recordId`,`meditationUid`,`cachedFileLocation`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DownloadRecord value) {
        stmt.bindLong(1, value.getRecordId());
        // Null strings go through bindNull rather than bindString, so a record with no uid or path
        // is stored with SQL NULL in that column.
        if (value.getMeditationUid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMeditationUid());
        }
        if (value.getCachedFileLocation() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCachedFileLocation());
        }
      }
    };
    // Deletes by recordId alone; the uid and path fields of the record passed in play no part.
    this.__deletionAdapterOfDownloadRecord = new EntityDeletionOrUpdateAdapter<DownloadRecord>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `downloadRecords` WHERE `recordId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DownloadRecord value) {
        stmt.bindLong(1, value.getRecordId());
      }
    };
  }

  @Override
  public void insert(final DownloadRecord record) {
    // Room's guard that throws if this blocking call is made inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDownloadRecord.insert(record);
      // Marks the transaction for commit; if insert throws, this line is skipped and
      // endTransaction rolls the insert back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final DownloadRecord record) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows removed, which is discarded, so deleting a record that
      // is not stored passes silently.
      __deletionAdapterOfDownloadRecord.handle(record);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public DownloadRecord getByMeditationUid(final String meditationUid) {
    final String _sql = "select * from downloadRecords where meditationUid = ?";
    // Takes a pooled statement sized for one argument; it goes back to the pool in the finally
    // block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null uid binds SQL NULL, and = NULL matches no row, so the lookup returns null.
    if (meditationUid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, meditationUid);
    }
    __db.assertNotSuspendingTransaction();
    // false means the cursor is not copied into memory first, and null means the query has no
    // cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Throws IllegalArgumentException if the table lacks one of these columns.
      final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "recordId");
      final int _cursorIndexOfMeditationUid = CursorUtil.getColumnIndexOrThrow(_cursor, "meditationUid");
      final int _cursorIndexOfCachedFileLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "cachedFileLocation");
      final DownloadRecord _result;
      // Only the first row is mapped; any further rows are ignored.
      if(_cursor.moveToFirst()) {
        _result = new DownloadRecord();
        final int _tmpRecordId;
        // recordId is read as an int to match the record's setter.
        _tmpRecordId = _cursor.getInt(_cursorIndexOfRecordId);
        _result.setRecordId(_tmpRecordId);
        final String _tmpMeditationUid;
        if (_cursor.isNull(_cursorIndexOfMeditationUid)) {
          _tmpMeditationUid = null;
        } else {
          _tmpMeditationUid = _cursor.getString(_cursorIndexOfMeditationUid);
        }
        _result.setMeditationUid(_tmpMeditationUid);
        final String _tmpCachedFileLocation;
        if (_cursor.isNull(_cursorIndexOfCachedFileLocation)) {
          _tmpCachedFileLocation = null;
        } else {
          _tmpCachedFileLocation = _cursor.getString(_cursorIndexOfCachedFileLocation);
        }
        _result.setCachedFileLocation(_tmpCachedFileLocation);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Cursor and statement are released even when mapping throws, so pooled statements are not
      // leaked.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public DownloadRecord getByAudioPath(final String absAudioPath) {
    final String _sql = "select * from downloadRecords where cachedFileLocation = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (absAudioPath == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, absAudioPath);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "recordId");
      final int _cursorIndexOfMeditationUid = CursorUtil.getColumnIndexOrThrow(_cursor, "meditationUid");
      final int _cursorIndexOfCachedFileLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "cachedFileLocation");
      final DownloadRecord _result;
      if(_cursor.moveToFirst()) {
        _result = new DownloadRecord();
        final int _tmpRecordId;
        _tmpRecordId = _cursor.getInt(_cursorIndexOfRecordId);
        _result.setRecordId(_tmpRecordId);
        final String _tmpMeditationUid;
        if (_cursor.isNull(_cursorIndexOfMeditationUid)) {
          _tmpMeditationUid = null;
        } else {
          _tmpMeditationUid = _cursor.getString(_cursorIndexOfMeditationUid);
        }
        _result.setMeditationUid(_tmpMeditationUid);
        final String _tmpCachedFileLocation;
        if (_cursor.isNull(_cursorIndexOfCachedFileLocation)) {
          _tmpCachedFileLocation = null;
        } else {
          _tmpCachedFileLocation = _cursor.getString(_cursorIndexOfCachedFileLocation);
        }
        _result.setCachedFileLocation(_tmpCachedFileLocation);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * These entities need no type converters, so the list is empty.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
