/*
 * Reads and writes the playRecords table for MeditationDatabase. insert runs the shared insertion
 * adapter inside a transaction. The two queries each take a pooled statement, run it through
 * DBUtil and turn rows into MeditationPlayRecord objects through readRecord, then close the cursor
 * and release the statement. Both read paths return records newest first by timestamp.
 */
package bd.org.qm.libmeditation.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import bd.org.qm.libmeditation.models.MeditationPlayRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room implementation of PlayRecordDao. It holds one insert adapter bound to this database and
 * reused across calls.
 */
@SuppressWarnings("unchecked")
public final class MeditationDatabasePlayRecordDao_Impl implements MeditationDatabase.PlayRecordDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<MeditationPlayRecord> __insertionAdapterOfMeditationPlayRecord;

  public MeditationDatabasePlayRecordDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMeditationPlayRecord = new EntityInsertionAdapter<MeditationPlayRecord>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a recordId of 0 into NULL, so a new record gets an auto-assigned id.
        return "INSERT OR ABORT INTO `playRecords` (`recordId`,`meditationUid`,`timestamp`,`completionSeconds`,`loopedSeconds`,`seekCount`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MeditationPlayRecord value) {
        // Bind indexes 1 to 6 follow the column list in createQuery, so a new column has to be
        // added to both at the same place.
        stmt.bindLong(1, value.getRecordId());
        if (value.getMeditationUid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMeditationUid());
        }
        stmt.bindLong(3, value.getTimestamp());
        stmt.bindLong(4, value.getCompletionSeconds());
        stmt.bindLong(5, value.getLoopedSeconds());
        stmt.bindLong(6, value.getSeekCount());
      }
    };
  }

  @Override
  public void insert(final MeditationPlayRecord record) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    // If the insert throws, for example when OR ABORT meets a recordId that already exists,
    // setTransactionSuccessful is skipped and endTransaction rolls the transaction back.
    try {
      __insertionAdapterOfMeditationPlayRecord.insert(record);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public MeditationPlayRecord getLatestEntryByMeditation(final String uid) {
    // Descending timestamp with limit 1 keeps only the newest row. A null uid binds NULL, and
    // because meditationUid = NULL is never true in SQL, that lookup finds no row and returns
    // null.
    final String _sql = "select * from playRecords where meditationUid = ? order by timestamp DESC limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final MeditationPlayRecord _result;
      if(_cursor.moveToFirst()) {
        _result = readRecord(_cursor);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The statement goes back to RoomSQLiteQuery's pool only after the cursor is closed, whether
      // the read succeeded or threw.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<MeditationPlayRecord> getAll() {
    final String _sql = "select * from playRecords order by timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // An empty table yields an empty list, never null. The cursor's row count sizes the list up
      // front.
      final List<MeditationPlayRecord> _result = new ArrayList<MeditationPlayRecord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(readRecord(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Maps the cursor's current row; a NULL uid stays a Java null.
   */
  private static MeditationPlayRecord readRecord(final Cursor _cursor) {
    final MeditationPlayRecord _item = new MeditationPlayRecord();
    // Columns are looked up by name, so the column order of select * does not matter; a missing
    // column throws instead of reading the wrong one.
    _item.setRecordId(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "recordId")));
    final int _cursorIndexOfMeditationUid = CursorUtil.getColumnIndexOrThrow(_cursor, "meditationUid");
    if (_cursor.isNull(_cursorIndexOfMeditationUid)) {
      _item.setMeditationUid(null);
    } else {
      _item.setMeditationUid(_cursor.getString(_cursorIndexOfMeditationUid));
    }
    _item.setTimestamp(_cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp")));
    _item.setCompletionSeconds(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "completionSeconds")));
    _item.setLoopedSeconds(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "loopedSeconds")));
    _item.setSeekCount(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "seekCount")));
    return _item;
  }

  /**
   * No type converters are needed because every column is an integer or a string.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
