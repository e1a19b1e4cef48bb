/*
 * Checks that FileSearchService, started with ACTION_ADD_FILE_LIST_AND_SEARCH and a list holding
 * one meditation's filename, finds a file of that name in built-in storage. The found file must
 * end up stored as that meditation's local location. MainActivity is set up first because that is
 * where the search result is turned into the link. The test polls both the real clock and the main
 * looper until the link shows up in MeditationDatabase.
 */
package bd.quantum.meditation.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import bd.quantum.meditation.db.MeditationDatabase;
import bd.quantum.meditation.models.Meditation;
import bd.quantum.meditation.ui.activities.MainActivity;
import bd.quantum.meditation.utils.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A file search finds a meditation's audio in storage and the main screen links it. */
@RunWith(RobolectricTestRunner.class)
public class FileSearchServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void fileFoundInStorageIsLinkedToItsMeditation() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        MeditationDatabase db = MeditationDatabase.getInstance();
        // The first meditation of the first category is taken, so the test works with whatever
        // catalogue the database holds.
        int id = db.getIdListByCategoryId(db.getCategoryList().get(0).getUid()).get(0);
        Meditation meditation = db.getMeditation(id);
        // The file sits two folders deep under old/audio, so the search has to reach into
        // subdirectories to find it.
        File file = new File(FileUtils.getBuiltInStorage(app), "old/audio/" + meditation.getFilename());
        // mkdirs returns false when the folders already exist, so this also requires that the
        // storage starts without them.
        assertTrue(file.getParentFile().mkdirs());
        // The three bytes are arbitrary; the test only needs a file with that name to exist.
        Files.write(file.toPath(), new byte[]{1, 2, 3});

        Intent start = new Intent(app, FileSearchService.class)
                .setAction(FileSearchService.ACTION_ADD_FILE_LIST_AND_SEARCH)
                .putStringArrayListExtra(FileSearchService.KEY_ACTION_FILE_NAME_LIST,
                        new ArrayList<>(Collections.singletonList(meditation.getFilename())));
        // startCommand(0, 1) passes flags 0 and start id 1.
        Robolectric.buildService(FileSearchService.class, start).create().startCommand(0, 1);

        // The search runs on its own thread; its event reaches the main screen on the main thread.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end
                && db.getMeditationIdByLocalLocation(file.getAbsolutePath()) == 0; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(id, db.getMeditationIdByLocalLocation(file.getAbsolutePath()));
        // The meditation itself must now report that its local file exists, not just the reverse
        // lookup.
        assertTrue(db.getMeditation(id).localFileExists());
    }
}
