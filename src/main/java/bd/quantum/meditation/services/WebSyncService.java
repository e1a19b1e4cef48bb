/*
 * Brings the local meditation database up to the version published in a remote JSON document.
 * onCreate loads a small JSON file in app storage that records the applied version, creating an
 * empty one on first run. Each start launches at most one thread per instance. That thread
 * downloads the remote document, then, while holding a lock on the MeditationDatabase class, opens
 * the writable database and applies every version step between the local and remote versions. It
 * then closes the database, saves the new version to the file, posts a WebDbEvent if rows were
 * inserted, and stops the service. Steps are arrays keyed "v2", "v3" and so on, and each entry is
 * either raw SQL or a row to insert.
 */
package bd.quantum.meditation.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import bd.quantum.meditation.db.MeditationDatabase;
import bd.quantum.meditation.models.Events;
import bd.quantum.meditation.utils.FileUtils;
import bd.quantum.meditation.utils.SupportIOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class WebSyncService extends Service {
    private static final String WEB_DB_SOURCE_PREFIX = "https://content.example/files/meditation/";
    private static final String WEB_DB_SOURCE = WEB_DB_SOURCE_PREFIX+"webdb_v2.json";
    private static final String WEB_DB_DEBUG_SOURCE = WEB_DB_SOURCE_PREFIX+"webdb.debug.json";
    /**
     * Name of the file under getFilesDir that records the applied version.
     */
    private static final String jdb_name = "med_web.jdb";
    private static final String TAG = "WebSyncService";
    /**
     * Stays null if the download or the parsing fails.
     */
    private JSONObject web_db = null;
    private SQLiteDatabase db;
    private JSONObject jdb;
    private String jdb_path;
    private final String KEY_VERSION = "version";
    /**
     * Prevents a second sync thread; it is never reset, and the service stops itself after one
     * run.
     */
    boolean isSyncOngoing = false;
    /**
     * Set only when a row-insert entry is applied.
     */
    boolean hasNewContents = false;

    public WebSyncService() {

    }


    @Override
    public void onCreate() {
        super.onCreate();
        jdb_path = getFilesDir().getPath();
        File jdbFile = new File(jdb_path, jdb_name);
        try {
            // A new file starts as an empty object, so the local version reads as 1.
            if (!jdbFile.exists()) {
                boolean created = jdbFile.createNewFile();
                Log.d(TAG, "New File Create Status : " + created);
                jdb = new JSONObject();
            } else {
                jdb = new JSONObject(FileUtils.readFile(jdbFile));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadWebDb() {
        try {
            URL url = new URL(WEB_DB_SOURCE);
            String readStr;
            // On KitKat and below the stream is read with SupportIOUtils; later versions read it
            // with commons-io over a URL connection, decoded as UTF-8.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
                readStr = SupportIOUtils.toString(url.openStream());
            else
                readStr = IOUtils.toString(url.openConnection().getInputStream(), "utf-8");
            web_db = new JSONObject(readStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public JSONObject getJdb() {
        return jdb;
    }

    /**
     * Android's getString returns a stored number as text, so a version saved with put as an int
     * parses back; a missing or unparsable value gives 1.
     */
    public int getLocalDbVersion() {
        try {
            if (getJdb().has(KEY_VERSION))
                return Integer.parseInt(getJdb().getString(KEY_VERSION));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    public int getLatestDbVersion() {
        try {
            if (web_db.has(KEY_VERSION))
                return Integer.parseInt(web_db.getString(KEY_VERSION));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!isSyncOngoing) {
            isSyncOngoing = true;
            new Thread(() -> {
                loadWebDb();
                // Holding the MeditationDatabase class lock keeps other code that synchronizes on
                // that class out until the database has been closed.
                synchronized (MeditationDatabase.class) {
                    db = MeditationDatabase.getInstance().getWritableDatabase();
                    doSync();
                    db.close();
                    // Runs even when doSync returned early, rewriting the version that is already
                    // stored.
                    writeChanges();
                    if(hasNewContents)
                        EventBus.getDefault().post(new Events.WebDbEvent(Events.WebDbEvent.EVENT_TYPE_HAS_NEW_MEDITATIONS));
                    stopSelf();
                }
            }).start();
        }
        return Service.START_NOT_STICKY;
    }

    public void doSync() {
        try {
            // web db could not be loaded; keep the stored local version
            if (web_db == null) {
                return;
            }
            // Local 2 and remote 4 apply "v3" and then "v4" in order; if local is above remote,
            // the loop runs zero times and the stored version is set to the remote one.
            if (getLocalDbVersion() == getLatestDbVersion()) {
                // do nothing
                return;
            }
            for (int i = getLocalDbVersion() + 1; i <= getLatestDbVersion(); i++) {
                String version = "v" + i;
                // A missing step key throws a JSONException, caught below, so the version is not
                // advanced while entries already applied stay in the database.
                JSONArray entries = web_db.getJSONArray(version);
                for (int j = 0; j < entries.length(); j++) {
                    JSONObject entry = entries.getJSONObject(j);
                    String type = entry.getString("type");
                    switch (type) {
                        case "sql":
                            executeQuery(entry.getString("query"));
                            break;
                        // re-copy entries are accepted and skipped.
                        case "re-copy":
                            break;
                        default:
                            // Every other type is a row insert: "category" goes into categories
                            // and any other type into meditations.
                            JSONObject data = entry.getJSONObject("data");
                            insertRow(type, data);
                            hasNewContents = true;
                            break;
                    }
                }

            }
            // Reached only if every step was applied without throwing.
            getJdb().put(KEY_VERSION, getLatestDbVersion());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void executeQuery(String query) {
        try {
            // A failing statement is printed and skipped, so one bad query does not stop the rest
            // of the sync.
            db.execSQL(query);
            Log.d(TAG, "Executing : " + query);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void insertRow(String tableName, JSONObject data) {
        String tbl = "meditations";
        if (tableName.equals("category"))
            tbl = "categories";
        ContentValues contentValues = getValues(data);
        Log.d(TAG, "Inserting '" + tableName + "'");
        // Every value is inserted as a string, and SQLiteDatabase.insert returns -1 rather than
        // throwing when the row is rejected.
        db.insert(tbl, null, contentValues);
    }

    private ContentValues getValues(JSONObject data) {
        Iterator<String> keys = data.keys();
        ContentValues cv = new ContentValues();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                cv.put(key, data.getString(key));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cv;
    }

    public void writeChanges() {
        try {
            // Replaces the whole file with the current JSON text, encoded with getBytes in the
            // platform's default charset.
            FileOutputStream outputStream = new FileOutputStream(new File(jdb_path, jdb_name));
            Log.d(TAG, "wrote : " + jdb.toString());
            outputStream.write(jdb.toString().getBytes());
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
