/*
 * Keeps string values by string key in a two-column SQLite table, behind one shared helper
 * instance. Reading a key with no row inserts a row holding only that key and returns null, and
 * update depends on this so that its SQL update has a row to change.
 */
package bd.quantum.meditation.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PrefDb extends SQLiteOpenHelper
{
    private static PrefDb instance = null;
    private static String DB_NAME = "_quantum_pref";
    private static String TABLE_NAME = "_table";
    private static String COL_KEY = "_key";
    private static String COL_VALUE = "_value";

    /**
     * Creates the single instance on first use; being synchronized keeps two concurrent first
     * calls from building two helpers.
     */
    public synchronized static PrefDb getInstance(Context context){
        if(instance == null) instance = new PrefDb(context);
        return instance;
    }
    public synchronized static String get(Context c, String key) {
        return getInstance(c).get(key);
    }
    public synchronized static void update(Context c, String key, String value){
        getInstance(c).update(key, value);
    }

    private PrefDb(Context context) {
        // The application context is used so the helper does not hold on to the caller's context;
        // the schema is version 1.
        super(context.getApplicationContext(), DB_NAME, null, 1);
    }

    public synchronized void update(String key, String value) {
        // ensures a row for the key exists before updating it
        get(key);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COL_VALUE, value);
        db.update(TABLE_NAME, values, COL_KEY+"=?", new String[]{key});
    }
    public synchronized String get(String key){
        String qry = "SELECT * FROM "+TABLE_NAME+" WHERE "+COL_KEY+"= ?";
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.rawQuery(qry, new String[]{key});
        String val = null;
        // With no row, a row with just the key is inserted and val stays null, so a new key and a
        // stored null value look the same to callers.
        if(c.getCount() == 0) {
            add(db, key);
        }
        else{
            c.moveToFirst();
            val = c.getString(c.getColumnIndex(COL_VALUE));
        }
        c.close();
        // The database is closed here, so update has to call getWritableDatabase again after
        // calling get.
        db.close();
        return val;
    }
    public synchronized void add(String key) {
        ContentValues values = new ContentValues();
        values.put(COL_KEY, key);
        SQLiteDatabase db = getWritableDatabase();
        db.insertOrThrow(TABLE_NAME, null, values);
        db.close();
    }
    public synchronized void add(SQLiteDatabase db, String key){
        ContentValues values = new ContentValues();
        values.put(COL_KEY, key);
        db.insertOrThrow(TABLE_NAME, null, values);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The key column has no uniqueness constraint; if add inserts a key twice, get reads only
        // the first matching row.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("+COL_KEY+" TEXT, "+COL_VALUE+" TEXT)");
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards every stored pair and recreates an empty table.
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
        onCreate(db);
    }
}
