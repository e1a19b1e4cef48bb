/*
 * Carries out MeditationDatabase.MeditationDao against one RoomDatabase: saveAll writes a whole
 * list inside one transaction, deleteAll clears the table with a single reusable statement, and
 * three reads map rows of the meditations table into Meditation objects. The readers share one
 * mapping pattern: look up each column index by name, copy recordId as an int, and turn NULL text
 * columns into null fields. getAll gathers every row into a list, while getByUid and
 * getFirstAvailableMeditation keep only the first row and return null on no match. Every cursor
 * and pooled statement is released in a finally block.
 */
package bd.org.qm.libmeditation.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import bd.org.qm.libmeditation.models.Meditation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class MeditationDatabaseMeditationDao_Impl implements MeditationDatabase.MeditationDao {
  private final RoomDatabase __db;

  /**
   * Writes all five columns of a Meditation into the meditations table.
   */
  private final EntityInsertionAdapter<Meditation> __insertionAdapterOfMeditation;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public MeditationDatabaseMeditationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMeditation = new EntityInsertionAdapter<Meditation>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a recordId of 0 into NULL so the database assigns the key; any
        // nonzero id is inserted as is.
        return "INSERT OR ABORT INTO `meditations` (`recordId`,`uid`,`title`,`audioFilename`,`imageFilename`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Meditation value) {
        stmt.bindLong(1, value.getRecordId());
        // Each text field that is null is bound as SQL NULL instead of being passed to bindString.
        if (value.getUid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUid());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTitle());
        }
        if (value.getAudioFilename() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAudioFilename());
        }
        if (value.getImageFilename() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getImageFilename());
        }
      }
    };
    // Compiled once and shared; acquire and release hand the same statement out to each deleteAll
    // call.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from meditations";
        return _query;
      }
    };
  }

  @Override
  public void saveAll(final List<Meditation> meditation) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMeditation.insert(meditation);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is taken before the transaction starts and handed back only after it
    // ends, in the finally block.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // The count of deleted rows is discarded, so clearing an empty table passes silently.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<Meditation> getAll() {
    final String _sql = "select * from meditations";
    // No arguments, so the pooled statement is acquired with size 0.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "recordId");
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfAudioFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "audioFilename");
      final int _cursorIndexOfImageFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "imageFilename");
      // Sized to the cursor's row count to avoid regrowing while rows are added.
      final List<Meditation> _result = new ArrayList<Meditation>(_cursor.getCount());
      // moveToNext starts before the first row; an empty table gives an empty list, never null.
      while(_cursor.moveToNext()) {
        final Meditation _item;
        _item = new Meditation();
        final int _tmpRecordId;
        // recordId is read with getInt, matching the int setter.
        _tmpRecordId = _cursor.getInt(_cursorIndexOfRecordId);
        _item.setRecordId(_tmpRecordId);
        final String _tmpUid;
        // A NULL uid column stays null on the object rather than becoming an empty string.
        if (_cursor.isNull(_cursorIndexOfUid)) {
          _tmpUid = null;
        } else {
          _tmpUid = _cursor.getString(_cursorIndexOfUid);
        }
        _item.setUid(_tmpUid);
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        _item.setTitle(_tmpTitle);
        final String _tmpAudioFilename;
        if (_cursor.isNull(_cursorIndexOfAudioFilename)) {
          _tmpAudioFilename = null;
        } else {
          _tmpAudioFilename = _cursor.getString(_cursorIndexOfAudioFilename);
        }
        _item.setAudioFilename(_tmpAudioFilename);
        final String _tmpImageFilename;
        if (_cursor.isNull(_cursorIndexOfImageFilename)) {
          _tmpImageFilename = null;
        } else {
          _tmpImageFilename = _cursor.getString(_cursorIndexOfImageFilename);
        }
        _item.setImageFilename(_tmpImageFilename);
        _result.add(_item);
      }
      // Rows keep the order SQLite returned, since the query has no ORDER BY.
      return _result;
    } finally {
      // Released even if mapping a row throws, so the pooled statement returns to the pool.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Meditation getByUid(final String meditationUid) {
    final String _sql = "select * from meditations where uid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (meditationUid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, meditationUid);
    }
    __db.assertNotSuspendingTransaction();
    // The cursor is read directly, with no copy and no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "recordId");
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfAudioFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "audioFilename");
      final int _cursorIndexOfImageFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "imageFilename");
      final Meditation _result;
      // Only the first matching row is mapped; more rows with the same uid are ignored.
      if(_cursor.moveToFirst()) {
        _result = new Meditation();
        final int _tmpRecordId;
        _tmpRecordId = _cursor.getInt(_cursorIndexOfRecordId);
        _result.setRecordId(_tmpRecordId);
        final String _tmpUid;
        if (_cursor.isNull(_cursorIndexOfUid)) {
          _tmpUid = null;
        } else {
          _tmpUid = _cursor.getString(_cursorIndexOfUid);
        }
        _result.setUid(_tmpUid);
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        _result.setTitle(_tmpTitle);
        final String _tmpAudioFilename;
        if (_cursor.isNull(_cursorIndexOfAudioFilename)) {
          _tmpAudioFilename = null;
        } else {
          _tmpAudioFilename = _cursor.getString(_cursorIndexOfAudioFilename);
        }
        _result.setAudioFilename(_tmpAudioFilename);
        final String _tmpImageFilename;
        if (_cursor.isNull(_cursorIndexOfImageFilename)) {
          _tmpImageFilename = null;
        } else {
          _tmpImageFilename = _cursor.getString(_cursorIndexOfImageFilename);
        }
        _result.setImageFilename(_tmpImageFilename);
      } else {
        // No matching row gives null, which getDownloadRecord treats as a filename mismatch.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Meditation getFirstAvailableMeditation() {
    final String _sql = "select * from meditations limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "recordId");
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfAudioFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "audioFilename");
      final int _cursorIndexOfImageFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "imageFilename");
      final Meditation _result;
      // Maps the one row, if present, with the same field-by-field copy used by getByUid.
      if(_cursor.moveToFirst()) {
        _result = new Meditation();
        final int _tmpRecordId;
        _tmpRecordId = _cursor.getInt(_cursorIndexOfRecordId);
        _result.setRecordId(_tmpRecordId);
        final String _tmpUid;
        if (_cursor.isNull(_cursorIndexOfUid)) {
          _tmpUid = null;
        } else {
          _tmpUid = _cursor.getString(_cursorIndexOfUid);
        }
        _result.setUid(_tmpUid);
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        _result.setTitle(_tmpTitle);
        final String _tmpAudioFilename;
        if (_cursor.isNull(_cursorIndexOfAudioFilename)) {
          _tmpAudioFilename = null;
        } else {
          _tmpAudioFilename = _cursor.getString(_cursorIndexOfAudioFilename);
        }
        _result.setAudioFilename(_tmpAudioFilename);
        final String _tmpImageFilename;
        if (_cursor.isNull(_cursorIndexOfImageFilename)) {
          _tmpImageFilename = null;
        } else {
          _tmpImageFilename = _cursor.getString(_cursorIndexOfImageFilename);
        }
        _result.setImageFilename(_tmpImageFilename);
      } else {
        // An empty meditations table, as right after deleteAll, leads here.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Meditation needs no type converters, so the list is empty.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
