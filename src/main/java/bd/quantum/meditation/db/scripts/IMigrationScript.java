/*
 * One schema migration step, given the app context and an open database.
 */
package bd.quantum.meditation.db.scripts;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public interface IMigrationScript {
    void run(Context context, SQLiteDatabase db);
}
