package bd.quantum.meditation.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import bd.quantum.meditation.db.scripts.MigrationScript_MAR25_21;

/**
 * Opens the meditation store. A new store is first given the tables of the older version and is
 * then brought to the current schema and rows by the same script that upgrades an older store.
 */
public abstract class AbsMeditationDatabase extends SQLiteOpenHelper {
    private static final String DB_NAME = "meditation.sqlite";
    private static final int DB_VERSION = 9;

    private final Context context;

    protected AbsMeditationDatabase(Context context) {
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The older tables that the script reads its favourites from and then drops.
        db.execSQL("create table list(_id integer primary key autoincrement," +
                "cuid text, name text, link text, fav integer default 0)");
        db.execSQL("create table categories(_id integer primary key autoincrement," +
                "uid text, name text)");
        new MigrationScript_MAR25_21().run(context, db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        new MigrationScript_MAR25_21().run(context, db);
    }
}
