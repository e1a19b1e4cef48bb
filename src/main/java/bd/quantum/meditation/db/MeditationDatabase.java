/*
 * Reads and updates meditation and category rows in an SQLite database reached through the
 * inherited helper, and returns model objects or lists of row ids. There is one process-wide
 * instance. initInstance creates it, and getInstance returns null until that has happened. A
 * single meditation is looked up first in an LRU cache keyed by its _id and is loaded from the
 * meditations table only on a miss. Updates go straight to the table. Each read opens a database,
 * walks its cursor, and closes both before returning. Every instance method is synchronized on the
 * instance, so these open-and-close cycles never overlap.
 */
package bd.quantum.meditation.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.LruCache;

import bd.quantum.meditation.models.Meditation;
import bd.quantum.meditation.models.MeditationCategory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MeditationDatabase extends AbsMeditationDatabase {
	private static final String TAG = "MeditationDatabase";

	/**
	 * Maps _id to Meditation. Only getMeditation fills it, and nothing here removes entries.
	 */
	private final Cache cache;
	private static MeditationDatabase instance;

	public static MeditationDatabase getInstance() {
		return instance;
	}

	/**
	 * Only the first call builds the instance, and later calls with another context are ignored.
	 * The method is static and not synchronized, so it is expected to run once before getInstance
	 * is used.
	 */
	public static void initInstance(Context context) {
		if (instance == null) {
			instance = new MeditationDatabase(context);
		}
	}

	private MeditationDatabase(Context context) {
		super(context);
		// The capacity is one eighth of the VM heap limit counted in kilobytes. For example, a 256
		// MB limit gives 262144 / 8 = 32768.
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize = maxMemory / 8;
		cache = new Cache(cacheSize);
	}


	/**
	 * A miss falls through to a query by _id. A null result means no row exists and is not cached,
	 * so an unknown id queries the database again on every call.
	 */
	public synchronized Meditation getMeditation(int pk) {
		Meditation meditation = cache.get(pk);
		if (meditation == null) {
			meditation = getFromDatabase(pk);
			if (meditation != null) {
				cache.put(pk, meditation);
			}
		}

		return meditation;
	}

	/**
	 * Returns the _id of the first row whose local_file equals the path, or 0 when no row matches.
	 */
	public synchronized int getMeditationIdByLocalLocation(String localPath) {
		return getMeditationIdFromQuery("select * from meditations where local_file = ?", new String[]{localPath});
	}

	/**
	 * Returns the _id of the first row with this file_name, or 0 when none matches.
	 */
	public synchronized int getMeditationIdByFileName(String name) {
		return getMeditationIdFromQuery("select * from meditations where file_name=?" , new String[]{name});
	}

	private synchronized  Meditation getFromDatabase(int pk) {
		return getMeditationFromQuery("select * from meditations where _id = ?", new String[]{String.valueOf(pk)});
	}

	/**
	 * fav is written as the text "1" or "0". getFavoriteList selects rows equal to "1", and
	 * getMeditationFromCursor treats any positive number as a favorite.
	 */
	public synchronized void markMeditationAsFavorite(Meditation meditation) {
		performFavoriteMarkUpdate(meditation, "1");
	}

	public synchronized void unMarkMeditationAsFavorite(Meditation meditation) {
		performFavoriteMarkUpdate(meditation, "0");
	}

	/**
	 * Stores the object's absolute local file path in the row with the same _id.
	 */
	public synchronized void saveLocalLocation(Meditation meditation) {
		String id = String.valueOf(meditation._id);
		String[] whereArgs = {id};

		ContentValues values = new ContentValues();
		values.put("local_file", meditation.getLocalFileAbsPath());

		updateMeditationTable(values ,"_id = ?", whereArgs);
	}


	public synchronized List<MeditationCategory> getCategoryList() {
		return getCategoryList("select * from categories order by serial ASC", null);
	}

	/**
	 * Builds one MeditationCategory per row in query order, and returns an empty list when no rows
	 * match.
	 */
	private synchronized List<MeditationCategory> getCategoryList(String query, String[] selectionArgs) {
		List<MeditationCategory> categoryList = new ArrayList<>();
		SQLiteDatabase database = getReadableDatabase();
		Cursor cursor = database.rawQuery(query, selectionArgs);
		if (cursor.moveToFirst()) {
			do {
				MeditationCategory category = getCategoryFromCursor(cursor);
				categoryList.add(category);
			} while (cursor.moveToNext());
		}
		cursor.close();
		database.close();

		return categoryList;
	}

	/**
	 * Returns null when no category has this uid, and uses the first row if several do.
	 */
	public synchronized MeditationCategory getCategory(String categoryUid) {
		MeditationCategory meditationCategory  = null;

		SQLiteDatabase database = getReadableDatabase();
		String query = "select * from categories where uid = ?";
		Cursor cursor = database.rawQuery(query, new String[]{categoryUid});
		if (cursor.moveToFirst()) {
			meditationCategory = getCategoryFromCursor(cursor);
		}

		cursor.close();
		database.close();

		return meditationCategory;
	}

    /**
     * Sets the current time both on the object, as a string, and in the last_played column of its
     * row.
     */
    public synchronized void updateLastPlayedTime(Meditation meditation) {
	    String id = String.valueOf(meditation._id);
        String[] whereArgs = {id};

        ContentValues values = new ContentValues();

        String timeInMillis = String.valueOf(System.currentTimeMillis());
        meditation.setLastPlayedTimeMillis(timeInMillis);
        values.put("last_played", System.currentTimeMillis());

        updateMeditationTable(values ,"_id = ?", whereArgs);
    }

	private synchronized void performFavoriteMarkUpdate(Meditation meditation, String status) {
		String id = String.valueOf(meditation._id);
		String[] whereArgs = {id};

		ContentValues values = new ContentValues();
		values.put("fav", status);

		updateMeditationTable(values ,"_id = ?", whereArgs);
	}

	public synchronized List<Integer> getIdListByCategoryId(String categoryId) {
		return getMeditationIdListFromQuery("select * from meditations where cuid = ?", new String[] {categoryId});
	}

	/**
	 * Returns the _id of every meditation whose fav column equals "1".
	 */
	public synchronized List<Integer> getFavoriteList() {
		return getMeditationIdListFromQuery("SELECT * FROM meditations WHERE fav = ?", new String[]{"1"});
	}

	/**
	 * Reads only the first row, and returns 0 when the query yields nothing.
	 */
	private synchronized int getMeditationIdFromQuery(String query, String[] query_arguments) {
		int id = 0;

		SQLiteDatabase database = getReadableDatabase();
		Cursor cursor = database.rawQuery(query, query_arguments);
		if (cursor.moveToFirst()) {
			id = cursor.getInt(cursor.getColumnIndex("_id"));
		}
		cursor.close();
		database.close();

		return id;
	}

	/**
	 * Collects _id from every row in the order the query returns them.
	 */
	private synchronized  List<Integer> getMeditationIdListFromQuery(String query, String[] query_arguments) {
		List<Integer> meditationIds = new ArrayList<>();
		SQLiteDatabase database = getReadableDatabase();

		Cursor cursor = database.rawQuery(query, query_arguments);
		if (cursor.moveToFirst()) {
			do {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				meditationIds.add(id);
			} while (cursor.moveToNext());
		}

		cursor.close();
		database.close();

		return meditationIds;
	}

	/**
	 * The column index is looked up once, because it is the same for every row of the cursor.
	 */
	private synchronized List<String> getValueListForColumnByQuery(String query, String[] queryArgs, String columnName) {
		SQLiteDatabase database = getReadableDatabase();
		Cursor cursor = database.rawQuery(query, queryArgs);
		List<String> values = new ArrayList<>();
		if (cursor.moveToFirst()) {
			int index = cursor.getColumnIndex(columnName);
			do {
				String value = cursor.getString(index);
				values.add(value);
			} while (cursor.moveToNext());
		}

		cursor.close();
		database.close();
		return values;
	}

	/**
	 * The where clause and its args are bound by SQLiteDatabase.update, so the values never enter
	 * the SQL text.
	 */
	private synchronized void updateMeditationTable(ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase database = getReadableDatabase();
		database.update("meditations", values, where, whereArgs);
		database.close();
	}

	private synchronized Meditation getMeditationFromQuery(String query, String[] queryArguments) {
		Meditation meditation = null;

		SQLiteDatabase database = getReadableDatabase();
		Cursor c = database.rawQuery(query, queryArguments);
		if (c.moveToFirst()) {
			meditation = getMeditationFromCursor(c);
		}

		c.close();
		database.close();
		return meditation;
	}

	private synchronized Meditation getMeditationFromCursor(Cursor c) {
		// _id is read as text and parsed, so a non-numeric value throws NumberFormatException.
		int id = Integer.parseInt(c.getString(c.getColumnIndex("_id")));
		String cUid = c.getString(c.getColumnIndex("cuid"));
		Meditation meditation = new Meditation(id, cUid);

		String title = c.getString(c.getColumnIndex("name"));
		String localFile = c.getString(c.getColumnIndex("local_file"));
		String filename = c.getString(c.getColumnIndex("file_name"));

		meditation.setTitle(title);
		meditation.setLocalFileAbsPath(localFile);
		meditation.setFilename(filename);

		String fav = c.getString(c.getColumnIndex("fav"));
		// An empty or null fav leaves the default. A non-numeric value makes Integer.parseInt
		// throw.
		if (StringUtils.isNotEmpty(fav) && Integer.parseInt(fav) > 0) {
			meditation.fav = true;
		}

		String lastPlayed = c.getString(c.getColumnIndex("last_played"));
		// A null last_played leaves the object's time unset.
		if (lastPlayed != null) {
			meditation.setLastPlayedTimeMillis(lastPlayed);
		}

		return meditation;
	}

	/**
	 * Reads the name, uid and img columns of the current row. The cursor must already be
	 * positioned.
	 */
	private synchronized MeditationCategory getCategoryFromCursor(Cursor cursor) {
		String name = cursor.getString(cursor.getColumnIndex("name"));
		String uid = cursor.getString(cursor.getColumnIndex("uid"));
		String img = cursor.getString(cursor.getColumnIndex("img"));
		return new MeditationCategory(uid, name, img);
	}

	private static class Cache extends LruCache<Integer, Meditation> {
		Cache(int maxSize) {
			super(maxSize);
		}
	}
}
