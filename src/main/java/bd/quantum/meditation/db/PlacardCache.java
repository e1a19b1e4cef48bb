/*
 * Stores placards in their own SQLite file, in a single placards table, and turns rows back into
 * Placard objects. There is one instance, set up by initInstance and returned by getInstance,
 * which returns null before that call. getPlacard reads through an LRU cache that is filled on a
 * miss. insert, markAsRead and clearDataSet write only to the table. getValues and getFrom convert
 * between a Placard and a row. The JSON payload is stored as text in data, and the handler class
 * name is stored in cls.
 */
package bd.quantum.meditation.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.LruCache;

import org.json.JSONException;
import org.json.JSONObject;

public class PlacardCache extends SQLiteOpenHelper {
    private static final String DB_NAME = "placards.sqlite";
    /**
     * The schema version is 1, and onUpgrade does nothing, so the version has never needed a
     * migration.
     */
    private static final int DB_VERSION = 1;

    private final Cache cache;
    private static PlacardCache instance;

    public static void initInstance(Context context) {
        if (instance == null) {
            instance = new PlacardCache(context);
        }
    }

    public static PlacardCache getInstance() {
        return instance;
    }

    private PlacardCache(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // The capacity uses the same heap rule as the meditation cache. For example, a 256 MB
        // limit gives 262144 / 8 = 32768.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        cache = new Cache(cacheSize);
    }

    /**
     * The id column is dropped so the autoincrement key assigns a new id. last_insert_rowid is per
     * connection, so it is read on this same database before close. The method returns 0 if that
     * query yields no row.
     */
    public synchronized int insert(Placard placard) {
        ContentValues values = getValues(placard);
        values.remove("id");

        SQLiteDatabase database = getWritableDatabase();

        database.insert("placards", null, values);

        int id = getLastInsertedId(database);

        database.close();

        return id;
    }

    /**
     * Ids grow with each insert, so descending order lists the newest placards first.
     */
    public synchronized int[] getSortedIds() {
        String q = "select id from placards order by id desc";
        return getAllIdsFrom(q, null);
    }

    /**
     * Returns null when no row has this id or its data is not valid JSON. A null is not cached.
     */
    public synchronized Placard getPlacard(int id) {
        Placard placard = cache.get(id);
        if (placard == null) {
            placard = getFromDb(id);
            if (placard != null) {
                cache.put(id, placard);
            }
        }

        return placard;
    }

    /**
     * Builds a placard without storing it. The id is 0 and read is false, and insert later
     * replaces the id. A JSONException is only logged, which can leave keys out of the payload.
     */
    public synchronized Placard createRemoteMessage(String title, String body, String messageUid, Class<?> handler) {
        JSONObject data = new JSONObject();
        try {
            data.put(Placard.KEY_TITLE, title);
            data.put(Placard.KEY_DES,  body);
            data.put(Placard.KEY_UID, messageUid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String cls = handler.getName();
        return new Placard(0, data, false, cls, System.currentTimeMillis());
    }

    /**
     * Deletes every row. The in-memory cache is not touched.
     */
    public synchronized void clearDataSet() {
        SQLiteDatabase database = getWritableDatabase();
        database.execSQL("delete from placards");
        database.close();
    }

    /**
     * count(*) always returns one row, so count stays 0 only if the query yields nothing.
     */
    public synchronized int getUnreadCount() {
        String sql = "select count(*) from placards where isRead = 0";
        int count = 0;
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }

        cursor.close();
        database.close();

        return count;
    }

    /**
     * Sets isRead to 1 on the row with this id. Nothing changes when no such row exists.
     */
    public synchronized void markAsRead(int id) {
        ContentValues values = new ContentValues();
        values.put("isRead", 1);
        SQLiteDatabase database = getWritableDatabase();
        database.update("placards", values, "id = ?", new String[]{String.valueOf(id)});
        database.close();
    }

    private synchronized Placard getFromDb(int pk) {
        return getFrom("select * from placards where id = ?", new String[]{String.valueOf(pk)});
    }

    /**
     * The array is sized from getCount, so each row fills exactly one slot. An empty result gives
     * a length-0 array.
     */
    private synchronized int[] getAllIdsFrom(String query, String[] queryArgs) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(query, queryArgs);
        int[] ids = new int[cursor.getCount()];
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex("id");
            int i = 0;
            do {
                int id = cursor.getInt(columnIndex);
                ids[i] = id;
                i++;
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();

        return ids;
    }

    /**
     * The caller must pass a database that is still open and was used for the insert. This method
     * does not close it.
     */
    public synchronized int getLastInsertedId(SQLiteDatabase database) {
        int id = 0;
        String sql = "SELECT last_insert_rowid()";
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            id = cursor.getInt(0);
        }
        cursor.close();

        return id;
    }

    private synchronized Placard getFrom(String query, String[] queryArgs) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(query, queryArgs);
        Placard placard = null;
        if (cursor.moveToFirst()) {
            placard = getFrom(cursor);
        }
        cursor.close();
        database.close();

        return placard;
    }

    /**
     * The read flag becomes 1 or 0, and the payload is stored as its JSON text.
     */
    public static ContentValues getValues(Placard message) {
        ContentValues values = new ContentValues();
        values.put("id", message.id);
        values.put("isRead", message.isPlacardRead() ? 1 : 0);
        values.put("data", message.data.toString());
        values.put("cls", message.placardHandlerClassName);
        values.put("time", message.time);

        return values;
    }

    /**
     * The cursor must already be on a row. Only isRead equal to 1 counts as read. Any failure,
     * such as unparsable data, is logged and yields null.
     */
    public static Placard getFrom(Cursor cursor) {
        try {
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            String data = cursor.getString(cursor.getColumnIndex("data"));
            int read = cursor.getInt(cursor.getColumnIndex("isRead"));
            String cls = cursor.getString(cursor.getColumnIndex("cls"));
            long time = cursor.getLong(cursor.getColumnIndex("time"));

            JSONObject object = new JSONObject(data);

            return new Placard(id, object, read == 1, cls, time);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // id is the autoincrement key. isRead holds 0 or 1, data holds JSON text, cls holds a
        // class name, and time holds epoch milliseconds.
        String sq = "create table placards(id integer not null primary key autoincrement,isRead integer," +
                "data text,cls text,time integer)";
        sqLiteDatabase.execSQL(sq);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * Maps placard id to Placard, and is filled only by getPlacard.
     */
    private class Cache extends LruCache<Integer, Placard> {
        Cache(int maxSize) {
            super(maxSize);
        }
    }
}
