/*
 * Keeps one row per play, a title plus the epoch-millisecond time of the insert, in its own SQLite
 * file and reads the rows back grouped by local calendar day. initInstance must run once before
 * getInstance returns a store. Both data methods are synchronized on that instance, and each opens
 * and closes its own database handle.
 */
package bd.quantum.meditation.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import bd.quantum.meditation.models.History;

import java.util.ArrayList;
import java.util.List;

/**
 * Store of played meditations: one row per play with its title and time.
 */
public class HistoryDatabase extends SQLiteOpenHelper {
    private static final String DB_NAME = "history.sqlite";
    private static final int DB_VERSION = 1;

    private static HistoryDatabase instance;

    public static void initInstance(Context context) {
        // Later calls keep the first instance and ignore their context.
        if (instance == null) {
            instance = new HistoryDatabase(context);
        }
    }

    /**
     * Returns null until initInstance has run.
     */
    public static HistoryDatabase getInstance() {
        return instance;
    }

    private HistoryDatabase(Context context) {
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table history(_id integer primary key autoincrement, title text, played_at integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void insertHistory(String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("played_at", System.currentTimeMillis());

        SQLiteDatabase database = getWritableDatabase();
        database.insert("history", null, values);
        database.close();
    }

    /**
     * One History per day, newest day first; each holds that day's play count and its titles,
     * newest first, joined by newlines.
     */
    public synchronized List<History> getCountedHistoryList() {
        List<History> historyList = new ArrayList<>();
        SQLiteDatabase database = getReadableDatabase();
        // Newest first; the _id tie-break puts plays stamped in the same millisecond in reverse
        // insertion order.
        Cursor cursor = database.rawQuery("select title, played_at from history order by played_at desc, _id desc", null);
        while (cursor.moveToNext()) {
            History history = new History(cursor.getLong(1), cursor.getString(0));
            History last = historyList.isEmpty() ? null : historyList.get(historyList.size() - 1);
            // Only the last entry is compared, which is enough because the sorted rows keep each
            // day together. For example, A at 09:00 and B at 21:00 on one day plus C the day
            // before give [count 2, "B\nA"], then [count 1, "C"].
            if (last != null && last.dateString.equals(history.dateString)) {
                last.count++;
                last.meditationNames += "\n" + history.meditationNames;
            } else {
                historyList.add(history);
            }
        }
        cursor.close();
        database.close();

        return historyList;
    }
}
