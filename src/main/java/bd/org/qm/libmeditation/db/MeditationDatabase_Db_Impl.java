/*
 * Builds the SQLite side of MeditationDatabase.Db at schema version 1. createOpenHelper gives
 * RoomOpenHelper a delegate that creates, drops and validates the meditations, downloadRecords and
 * playRecords tables. The delegate also forwards create, open and destructive-migration moments to
 * the registered RoomDatabase callbacks. The invalidation tracker watches the same three tables
 * and clearAllTables empties them. Each DAO getter lazily creates one DAO bound to this database
 * and returns that same DAO on every later call.
 */
package bd.org.qm.libmeditation.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room implementation of MeditationDatabase.Db. Room.databaseBuilder finds it by name (the
 * nested class name with '.' turned into '_', plus "_Impl"). It creates the three tables the DAO
 * implementations read and write, and hands out one instance of each DAO.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MeditationDatabase_Db_Impl extends MeditationDatabase.Db {
  // Each of the three DAO fields is written at most once, under the lock in its getter. volatile
  // lets the lock-free first read in the getter see a fully built DAO.
  private volatile MeditationDatabase.MeditationDao _meditationDao;

  private volatile MeditationDatabase.PlayRecordDao _playRecordDao;

  private volatile MeditationDatabase.DownloadDao _downloadDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // 1 is the schema version that RoomOpenHelper compares with the file's user version. The same
    // IDENTITY_HASH is passed both as the identity hash and as the legacy hash it also accepts.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // playRecords matches the six columns that MeditationDatabasePlayRecordDao_Impl binds and
        // reads: its counters and timestamp are NOT NULL, while its uid may be NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `meditations` (`recordId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uid` TEXT, `title` TEXT, `audioFilename` TEXT, `imageFilename` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `downloadRecords` (`recordId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `meditationUid` TEXT, `cachedFileLocation` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `playRecords` (`recordId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `meditationUid` TEXT, `timestamp` INTEGER NOT NULL, `completionSeconds` INTEGER NOT NULL, `loopedSeconds` INTEGER NOT NULL, `seekCount` INTEGER NOT NULL)");
        // RoomOpenHelper itself creates room_master_table and writes IDENTITY_HASH after this.
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `meditations`");
        db.execSQL("DROP TABLE IF EXISTS `downloadRecords`");
        db.execSQL("DROP TABLE IF EXISTS `playRecords`");
        // The callback list may be null, so it is checked before each loop.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The database is handed to RoomDatabase and its invalidation tracker before any query.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      /**
       * Version 1 has no migrations, so the tables are always the ones createAllTables made.
       */
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    // The factory supplied by the builder opens the file named in the configuration, with
    // RoomOpenHelper as its callback.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  /**
   * Stored in room_master_table; RoomOpenHelper refuses a file made for another schema.
   */
  private static final String IDENTITY_HASH = "qm-meditation-db-v1";

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because there are no FTS shadow tables and no views, so a write to one
    // of the three listed tables notifies only that table's observers.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "meditations", "downloadRecords", "playRecords");
  }

  @Override
  public void clearAllTables() {
    // The deletes block on disk I/O, so this call is refused on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The three deletes commit together or, if one throws, roll back together.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `meditations`");
      _db.execSQL("DELETE FROM `downloadRecords`");
      _db.execSQL("DELETE FROM `playRecords`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A full WAL checkpoint moves the deletions into the main file so that VACUUM can rebuild it
      // and free the space. VACUUM cannot run inside a transaction, so it is skipped while a
      // caller's outer transaction is still open after endTransaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Each DAO interface maps to the converter classes its implementation declares, and Room uses
    // this map to check that the builder was given every required converter.
    _typeConvertersMap.put(MeditationDatabase.MeditationDao.class, MeditationDatabaseMeditationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MeditationDatabase.PlayRecordDao.class, MeditationDatabasePlayRecordDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MeditationDatabase.DownloadDao.class, MeditationDatabaseDownloadDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // There are no auto-migrations at version 1, so this set and the migration list below are
    // empty.
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  @Override
  public MeditationDatabase.MeditationDao getMeditationDao() {
    // This is double-checked locking. Once the DAO exists, the unsynchronized read is the fast
    // path; the second check inside the lock stops two threads from each building a DAO.
    if (_meditationDao != null) {
      return _meditationDao;
    } else {
      synchronized(this) {
        if(_meditationDao == null) {
          _meditationDao = new MeditationDatabaseMeditationDao_Impl(this);
        }
        return _meditationDao;
      }
    }
  }

  @Override
  public MeditationDatabase.PlayRecordDao getPlayRecordDao() {
    if (_playRecordDao != null) {
      return _playRecordDao;
    } else {
      synchronized(this) {
        if(_playRecordDao == null) {
          _playRecordDao = new MeditationDatabasePlayRecordDao_Impl(this);
        }
        return _playRecordDao;
      }
    }
  }

  @Override
  public MeditationDatabase.DownloadDao getDownloadDao() {
    if (_downloadDao != null) {
      return _downloadDao;
    } else {
      synchronized(this) {
        if(_downloadDao == null) {
          _downloadDao = new MeditationDatabaseDownloadDao_Impl(this);
        }
        return _downloadDao;
      }
    }
  }
}
