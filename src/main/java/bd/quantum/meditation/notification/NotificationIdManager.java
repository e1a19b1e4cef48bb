/*
 * Hands out numeric notification ids and records them in a one-table SQLite database. getNewId
 * reads the aid of the most recently inserted row, adds one and stores the result. removeId
 * deletes rows by aid, so ids in use stay recorded until their notification is cleared.
 */
package bd.quantum.meditation.notification;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class NotificationIdManager extends SQLiteOpenHelper {

    private final static String DB_NAME = "notificationId.db";
    private final static int DB_VERSION = 1;

    private final static int DEFAULT_INITIAL_ID = 192;

    private final static String TAG = "NotificationIdManager";

    public NotificationIdManager(Context context){
        super(context,DB_NAME,null,DB_VERSION);
    }

    public int getNewId(){
        // With an empty table getLatestId returns 0 and the first id is 193; the next is 194. If
        // 194 is then removed, 193 becomes the latest row again, so the next call issues 194 once
        // more.
        int id = getLatestId();
        if(id == 0){
            id = DEFAULT_INITIAL_ID;
        }
        id = id+1;

        insertIdToDb(id);
        Log.d(TAG,"New Id : "+id);
        return  id;
    }

    private void insertIdToDb(int id){
        ContentValues cv = new ContentValues();
        cv.put("aid",id);

        SQLiteDatabase db = getWritableDatabase();
        db.insert("idList",null,cv);
        db.close();
    }

    private int getLatestId(){
        SQLiteDatabase database = getReadableDatabase();
        // Orders by the autoincrement row key, not by aid, so "latest" means last inserted.
        Cursor cursor = database.rawQuery("SELECT * FROM idList ORDER BY id DESC LIMIT 1;",null);
        int id = 0;
        if(cursor.moveToFirst()){
            id = cursor.getInt(cursor.getColumnIndex("aid"));
        }
        cursor.close();
        database.close();
        return id;
    }

    public void removeId(int id){
        Log.d(TAG, "Removing id : " + id);
        SQLiteDatabase database = getWritableDatabase();
        database.delete("idList"," aid = "+id,null);
        database.close();

    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("create table if not exists idlist(id integer not null primary key autoincrement" +
                ",aid integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
