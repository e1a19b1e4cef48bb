/*
 * Stores notification times in the SQLite table main_table, as an autoincrement nid and the moment
 * in epoch milliseconds. Each public method opens its own database handle and closes it before
 * returning. The add overload that takes a database leaves closing to the caller, so onCreate can
 * use it on the handle SQLite passes in. A new database is seeded with the times 09:00 and 21:00,
 * parsed in the default time zone. delete refuses to go below two rows.
 */
package bd.org.qm.xnotification;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotificationTimeCache extends SQLiteOpenHelper {
    private static final int VERSION = 1;

    public NotificationTimeCache(Context context) {
        super(context, "notification-time-cache.db", null, VERSION);
    }

    /**
     * Returns all rows. An empty table yields an empty list, because the first moveToNext leaves
     * the cursor after the last row and the loop never runs.
     */
    public List<NotificationTime> getNotificationTimeList() {
        List<NotificationTime> data = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String query = "select * from main_table";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToNext();
        while (!cursor.isAfterLast()) {
            String dateInString = cursor.getString(cursor.getColumnIndex("date"));
            String ID = cursor.getString(cursor.getColumnIndex("nid"));
            // The date was written as a long but is read back as text and parsed, so a non-numeric
            // value would throw NumberFormatException.
            Date date = new Date(Long.parseLong(dateInString));
            NotificationTime notificationTime = new NotificationTime();
            notificationTime.setDate(date);
            notificationTime.setID(ID);
            data.add(notificationTime);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return data;
    }

    /**
     * Returns false without touching the table when fewer than three rows exist. Example: with
     * three rows, one delete succeeds and the next is refused.
     */
    public boolean delete(NotificationTime notificationTime) {
        if(getNotificationTimeList().size()<3)
            return false;
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM main_table WHERE nid=?", new String[]{notificationTime.getDbID()});
        db.close();
        return true;
    }

    public void add(Date date) {
        SQLiteDatabase db = getWritableDatabase();
        add(db, date);
        db.close();
    }

    /**
     * Does not close db; insertOrThrow raises SQLException if the insert fails.
     */
    public void add(SQLiteDatabase db, Date date) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("date", date.getTime());
        db.insertOrThrow("main_table", null, contentValues);
    }

    /**
     * Rewrites only the date column of the row whose nid matches dbID.
     */
    public void update(NotificationTime notificationTime) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("date", notificationTime.getDate().getTime());
        SQLiteDatabase db = getWritableDatabase();
        db.update("main_table", contentValues,
                "nid =?", new String[]{notificationTime.getDbID()});
        db.close();
    }
    /**
     * Parses in the default time zone and falls back to the current moment if parsing throws.
     */
    private Date getDate(String dateTime) {
        try {
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return formatter.parse(dateTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Date();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the database file is first created, so the two seed rows are
        // added once.
        db.execSQL("create table if not exists main_table (nid INTEGER primary key AUTOINCREMENT, date integer)");
        add(db, getDate("2016-12-29 09:00:00"));
        add(db, getDate("2016-12-29 21:00:00"));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
