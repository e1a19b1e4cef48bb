/*
 * Searches device storage for files whose names match a set of requested names and reports each
 * hit on the default EventBus as a FileMatchedFromSearchEvent. Callers send start intents:
 * ADD_FILE appends one name to a pending list, ADD_FILES_AND_SEARCH appends a list and starts the
 * search, and FINALIZE_AND_SEARCH starts the search with the names gathered so far. The search
 * runs on one background thread. It copies the pending list into an array, walks built-in storage
 * and then the external SD card directory recursively, and stops the service when it finishes.
 */
package bd.quantum.meditation.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import bd.quantum.meditation.models.Events;
import bd.quantum.meditation.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class FileSearchService extends Service {
    public static final String KEY_ACTION_FILE_NAME = "file_name";
    public static final String KEY_ACTION_FILE_NAME_LIST = "file_name_list";
    /**
     * Each action string is the class's full name plus a suffix, for example the class name
     * followed by ".ADD_FILE".
     */
    public static final String ACTION_ADD_FILE_NAME, ACTION_ADD_FILE_LIST_AND_SEARCH, ACTION_FINALIZE_AND_SEARCH;
    private static final String prefix = "bd.quantum.meditation.services.FileSearchService";

    static {
        ACTION_ADD_FILE_NAME = FileSearchService.class.getName() + ".ADD_FILE";
        ACTION_ADD_FILE_LIST_AND_SEARCH = FileSearchService.class.getName() + ".ADD_FILES_AND_SEARCH";
        ACTION_FINALIZE_AND_SEARCH = FileSearchService.class.getName() + ".FINALIZE_AND_SEARCH";
    }

    /**
     * Set the first time a search starts and never cleared, so later search actions to the same
     * service instance do not start a second walk.
     */
    private Thread searchThread;
    /**
     * Created in onCreate and grown by each add action until the search thread copies it.
     */
    private List<String> fileNamesToPrepare;
    /**
     * The walk compares against this copy, so names added after the search starts are not
     * searched.
     */
    private String[] fileNames;

    public FileSearchService() {
    }

    private void searchInBackground() {
        fileNames = new String[fileNamesToPrepare.size()];
        fileNamesToPrepare.toArray(fileNames);
        checkDirectory(FileUtils.getBuiltInStorage(this));
        checkDirectory(new File(FileUtils.getExternalSDCardDir()));
    }

    /**
     * Recursively walks the directory and posts an event for every file whose
     * name matches one of the requested file names (case-insensitive).
     */
    private void checkDirectory(File file) {
        // listFiles returns null for unreadable paths and for non-directories, and the null check
        // treats that case as an empty directory.
        File[] listFiles = file.listFiles();
        if (listFiles != null) {
            for (File f : listFiles) {
                if (f.isDirectory()) {
                    checkDirectory(f);
                } else {
                    // Names are compared case-insensitively, one at a time, so a name listed twice
                    // posts the same file twice.
                    for (String n : fileNames) {
                        if (f.getName().equalsIgnoreCase(n)) {
                            EventBus.getDefault().post(new Events.FileMatchedFromSearchEvent(f));
                        }
                    }
                }
            }
        }
    }

    /**
     * The lock and the null check keep this to one search thread per service instance, even when
     * both search actions arrive.
     */
    private synchronized void initiateSearchThreadAndStart(){
        if (searchThread == null) {
            searchThread = new Thread(() -> {
                searchInBackground();
                // Stopping from the worker thread ends the service only after both storage trees
                // have been walked.
                stopSelf();
            });
            searchThread.start();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_ADD_FILE_NAME.equals(action)) {
            String fName = intent.getStringExtra(KEY_ACTION_FILE_NAME);
            // Missing or empty names are dropped.
            if (StringUtils.isNotEmpty(fName))
                fileNamesToPrepare.add(fName);
        } else if (ACTION_FINALIZE_AND_SEARCH.equals(action)) {
            initiateSearchThreadAndStart();
        } else if (ACTION_ADD_FILE_LIST_AND_SEARCH.equals(action)) {
              ArrayList<String> fileNameList = intent.getStringArrayListExtra(KEY_ACTION_FILE_NAME_LIST);
              if(fileNameList!=null){
                  fileNamesToPrepare.addAll(fileNameList);
                  initiateSearchThreadAndStart();
              }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        fileNamesToPrepare = new ArrayList<>();
    }
}
