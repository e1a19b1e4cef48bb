/*
 * Keeps the meditation library's local data in two stores: a Room SQLite database holding the
 * meditation catalogue, download records and play history, and a SharedPreferences file holding
 * Gson-serialized objects keyed by class name, such as the bookmark set. initInstance builds the
 * single instance, and the static methods then reach it through the instance field, so
 * initInstance must run before any of them. Two in-memory maps sit in front of these stores: one
 * holds verified download records per meditation uid, the other holds deserialized preference
 * objects per class name. Download lookups check the audio file on disk against the catalogue
 * entry and remove stale records and files as a side effect.
 */
package bd.org.qm.libmeditation.db;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.room.Dao;
import androidx.room.Database;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import bd.org.qm.libmeditation.LibMeditation;
import bd.org.qm.libmeditation.models.DownloadRecord;
import bd.org.qm.libmeditation.models.Meditation;
import bd.org.qm.libmeditation.models.MeditationBookmarks;
import bd.org.qm.libmeditation.models.MeditationPlayRecord;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeditationDatabase {
    private static final String TAG = "MeditationDatabase";

    /**
     * Null until initInstance runs, so getInstance returns null before that and every static
     * method here would throw a NullPointerException.
     */
    private static MeditationDatabase instance;
    public static MeditationDatabase getInstance() {
        return instance;
    }
    /**
     * Only the first call builds the instance; later calls with another context keep the first
     * one.
     */
    public static void initInstance(Context context){
        if(instance == null){
            instance = new MeditationDatabase(context);
        }
    }

    /**
     * Maps a class name to the last object saved or loaded under it; get hands out this same
     * reference, so callers that mutate it change the cached copy too.
     */
    private Map<String, Object> prefDataCache = new HashMap<>();
    /**
     * Holds only records that passed the file and filename checks in getDownloadRecord;
     * onAudioDownloadCompleted writes only to the table, so this map fills on the next lookup.
     */
    private Map<String, DownloadRecord> audioDataCache = new HashMap<>();
    private final Db db;
    private SharedPreferences pref;

    private MeditationDatabase(Context context) {
        // allowMainThreadQueries lets every DAO call below run on whatever thread calls it,
        // including the UI thread; changing the file name would open a different, empty database.
        this.db = Room.databaseBuilder(context, Db.class, "qm-db-v1.sqlite")
                .allowMainThreadQueries()
                .build();

        // One private preferences file named after the LibMeditation class holds every object
        // written by save.
        this.pref = context.getSharedPreferences(LibMeditation.class.getName(), Context.MODE_PRIVATE);
    }

    /**
     * Runs the full getDownloadRecord check, so asking this may delete a stale record or a
     * mismatched file.
     */
    public static boolean hasOfflineAudio(String meditationUid) {
        String offlineFilePath = getCachedAudioPath(meditationUid);
        return offlineFilePath != null;
    }

    public static void onAudioDownloadCompleted(String meditationUid, String cachedFileAbsPath) {
        DownloadRecord downloadRecord = new DownloadRecord();
        downloadRecord.setMeditationUid(meditationUid);
        downloadRecord.setCachedFileLocation(cachedFileAbsPath);

        // The new record's recordId is left at its default, which the insert statement maps to
        // NULL through nullif(?, 0) so the database supplies the key.
        instance.db.getDownloadDao().insert(downloadRecord);
    }

    /**
     * Tries the cache, then the table; a table hit is kept only if its file exists and its file
     * name equals the meditation's audioFilename. For example, a stored path ending in a.mp3 with
     * audioFilename a.mp3 is cached and returned, while audioFilename b.mp3 deletes the file and
     * the record and yields null.
     */
    public static DownloadRecord getDownloadRecord(String meditationUid) {
        // A cache hit skips the disk check, so a file removed after caching is still reported
        // here.
        DownloadRecord cachedData = instance.audioDataCache.get(meditationUid);
        if (cachedData != null) {
            return cachedData;
        } else {
            DownloadRecord downloadRecord = instance.db.getDownloadDao().getByMeditationUid(meditationUid);
            if (downloadRecord != null) {
                File cachedFile = new File(downloadRecord.getCachedFileLocation());
                // The file is gone, so only the table row is dropped; there is nothing on disk to
                // delete.
                if (!cachedFile.exists()) {
                    deleteDownloadRecord(downloadRecord);
                    return null;
                } else {
                    // the file exists, it must also match the meditation's audio filename
                    // A meditation no longer in the table matches no file.
                    Meditation meditation = getMeditation(meditationUid);
                    // A null meditation or audioFilename makes the equals test false, which sends
                    // the lookup into the deletion branch.
                    String audioFilename = meditation != null ? meditation.getAudioFilename() : null;
                    if (cachedFile.getName().equals(audioFilename)) {
                        // matched!. Cache and return.
                        instance.audioDataCache.put(meditationUid, downloadRecord);
                        return downloadRecord;
                    } else {
                        // file name does not match.
                        // Lets delete the file and reset entry
                        cachedFile.delete();
                        deleteDownloadRecord(downloadRecord);
                        return null;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Clears the cache entry before the row; Room deletes by recordId, so the record passed in
     * must carry the stored id, as those read from the table do.
     */
    public static void deleteDownloadRecord(DownloadRecord downloadRecord) {
        instance.audioDataCache.remove(downloadRecord.getMeditationUid());
        instance.db.getDownloadDao().delete(downloadRecord);
    }

    /**
     * Null when getDownloadRecord finds no valid download for this uid.
     */
    public static String getCachedAudioPath(String uid) {
        DownloadRecord cachedEntry = getDownloadRecord(uid);
        if (cachedEntry != null) {
            return cachedEntry.getCachedFileLocation();
        }
        return null;
    }

    /**
     * Exact string match on the stored absolute path; this goes straight to the table and runs
     * neither the cache nor the file checks.
     */
    public static String getMeditationUidByAudioPath(String absAudioPath) {
        DownloadRecord downloadRecord = instance.db.getDownloadDao().getByAudioPath(absAudioPath);
        return downloadRecord != null ? downloadRecord.getMeditationUid() : null;
    }

    /**
     * Static synchronized methods lock on the MeditationDatabase class object, so these catalogue
     * calls never overlap one another.
     */
    public synchronized static Meditation getMeditation(String uid) {
        return instance.db.getMeditationDao().getByUid(uid);
    }
    public synchronized static List<Meditation> getAllMeditations() {
        return instance.db.getMeditationDao().getAll();
    }
    public synchronized static Meditation getFirstAvailableMeditation() {
        return instance.db.getMeditationDao().getFirstAvailableMeditation();
    }

    /**
     * Replaces the whole catalogue in two separate transactions; if saveAll throws, the table
     * stays empty because the delete has already committed.
     */
    public synchronized static void makeDatabase(List<Meditation> meditations) {
        instance.db.getMeditationDao().deleteAll();
        instance.db.getMeditationDao().saveAll(meditations);
    }

    public synchronized void updateLastPlayedTime(Meditation meditation) {
    }

    /**
     * Each call adds a new row stamped with the current time and zeroed counters, which
     * getLatestEntryByMeditation then returns as newest.
     */
    public synchronized static void insertHistory(Meditation meditation) {
        MeditationPlayRecord record = new MeditationPlayRecord();
        record.setMeditationUid(meditation.getUid());
        record.setTimestamp(System.currentTimeMillis());
        record.setCompletionSeconds(0);
        record.setLoopedSeconds(0);
        record.setSeekCount(0);
        instance.db.getPlayRecordDao().insert(record);
    }

    /**
     * Newest row by timestamp for that uid, or null when it has never been played.
     */
    public static MeditationPlayRecord getLatestEntryByMeditation(String meditationUid) {
        return instance.db.getPlayRecordDao().getLatestEntryByMeditation(meditationUid);
    }

    public static List<MeditationPlayRecord> getAllRecords() {
        return instance.db.getPlayRecordDao().getAll();
    }

    /**
     * getBookmarkedUids may return the cached object itself, so the add mutates that shared copy
     * before save persists it.
     */
    public static void addToBookmarks(String meditationUid) {
        MeditationBookmarks bookmarks = getBookmarkedUids();
        bookmarks.add(meditationUid);
        save(bookmarks);
    }

    public static void removeFromBookmarks(String meditationUid) {
        MeditationBookmarks bookmarks = getBookmarkedUids();
        bookmarks.remove(meditationUid);
        save(bookmarks);
    }

    /**
     * Reads the bookmarks twice (check, then update) without holding a lock between the two reads.
     */
    public static void toggleBookmarks(String meditationUid) {
        if (isBookmarked(meditationUid)) {
            removeFromBookmarks(meditationUid);
        } else {
            addToBookmarks(meditationUid);
        }
    }

    public static boolean isBookmarked(String meditationUid) {
        return getBookmarkedUids().contains(meditationUid);
    }

    /**
     * When nothing is stored, a fresh empty object is returned; it is neither cached nor written
     * until save is called.
     */
    public static MeditationBookmarks getBookmarkedUids() {
        return get(MeditationBookmarks.class, new MeditationBookmarks());
    }

    /**
     * Uids with no catalogue row are skipped, so the list can be shorter than the bookmark set.
     */
    public static List<Meditation> getBookmarkedMeditations() {
        List<Meditation> bookmarkedMeditations = new ArrayList<>();
        MeditationBookmarks meditationBookmarks = getBookmarkedUids();
        for(String uid: meditationBookmarks) {
            Meditation meditation = getMeditation(uid);
            if (meditation != null) {
                bookmarkedMeditations.add(meditation);
            }
        }
        return bookmarkedMeditations;
    }

    ///////////////////////////////////////////////////////////////
    // Preference data store

    public static <T> void save(T obj) {
        // The key is the runtime class name. The cache is updated at once, but apply writes the
        // preference file in the background.
        instance.prefDataCache.put(obj.getClass().getName(), obj);
        getPreferences().edit().putString(obj.getClass().getName(), new Gson().toJson(obj)).apply();
    }

    /**
     * Only the object's class matters; its contents are ignored.
     */
    public static <T> void drop(T obj) {
        instance.prefDataCache.remove(obj.getClass().getName());
        getPreferences().edit().remove(obj.getClass().getName()).apply();
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Class<T> classType) {
        // A cache hit returns the same instance every time, without parsing.
        Object cachedObj = instance.prefDataCache.get(classType.getName());
        if (cachedObj != null) {
            return (T) cachedObj;
        } else {
            String json = getPreferences().getString(classType.getName(), null);
            // A missing key is not cached, so every later call reads the preferences again.
            if (json == null) {
                return null;
            } else {
                // parse the json to return the requested object
                T obj = new Gson().fromJson(json, classType);
                instance.prefDataCache.put(classType.getName(), obj);
                return obj;
            }
        }
    }

    /**
     * The default is returned only; it is not saved or cached.
     */
    public static <T> T get(Class<T> classType, T defaultValue) {
        T result = get(classType);
        return result == null ? defaultValue : result;
    }

    public static SharedPreferences getPreferences() {
        return instance.pref;
    }


    ///////////////////////////////////////////////////////////////
    // Db + Daos

    @Database(entities = {
            Meditation.class,
            DownloadRecord.class,
            MeditationPlayRecord.class
    }, version = 1)
    public abstract static class Db extends RoomDatabase {
        // Room supplies the implementations of these three DAO getters; the entity list and
        // version 1 in the annotation fix the schema they run against.
        public abstract MeditationDao getMeditationDao();
        public abstract PlayRecordDao getPlayRecordDao();
        public abstract DownloadDao getDownloadDao();
    }

    @Dao
    public interface MeditationDao {
        /**
         * ABORT makes a conflicting row fail the statement with an exception instead of replacing
         * or skipping it.
         */
        @Insert(onConflict = OnConflictStrategy.ABORT)
        void saveAll(List<Meditation> meditation);

        @Query("select * from meditations")
        List<Meditation> getAll();

        @Query("select * from meditations where uid = :meditationUid")
        Meditation getByUid(String meditationUid);

        /**
         * There is no ORDER BY, so which row comes back first is left to SQLite.
         */
        @Query("select * from meditations limit 1")
        Meditation getFirstAvailableMeditation();

        @Query("delete from meditations")
        void deleteAll();
    }

    @Dao
    public interface PlayRecordDao {
        @Insert(onConflict = OnConflictStrategy.ABORT)
        public void insert(MeditationPlayRecord record);

        /**
         * Sorting by timestamp descending and keeping one row yields the most recent play of that
         * meditation.
         */
        @Query("select * from playRecords where meditationUid = :uid order by timestamp DESC limit 1")
        public MeditationPlayRecord getLatestEntryByMeditation(String uid);

        @Query("select * from playRecords order by timestamp DESC")
        List<MeditationPlayRecord> getAll();
    }

    @Dao
    public interface DownloadDao {
        @Insert(onConflict = OnConflictStrategy.ABORT)
        public void insert(DownloadRecord record);

        /**
         * Room matches the row to delete by the entity's primary key.
         */
        @Delete
        public void delete(DownloadRecord record);

        /**
         * If several rows share a uid, only the first row returned is used.
         */
        @Query("select * from downloadRecords where meditationUid = :meditationUid")
        public DownloadRecord getByMeditationUid(String meditationUid);

        @Query("select * from downloadRecords where cachedFileLocation = :absAudioPath")
        public DownloadRecord getByAudioPath(String absAudioPath);
    }
}
