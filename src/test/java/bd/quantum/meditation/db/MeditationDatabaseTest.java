/*
 * Checks MeditationDatabase as built from its bundled CSV catalogue, that favourites, local paths
 * and last-played times survive TestMeditationApplication.restart, and that a version-8 store is
 * migrated keeping the favourites whose old file maps to a catalogue row.
 */
package bd.quantum.meditation.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import bd.quantum.meditation.TestMeditationApplication;
import bd.quantum.meditation.models.Meditation;
import bd.quantum.meditation.models.MeditationCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeditationDatabaseTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void freshStoreHoldsTheCsvCatalogue() throws Exception {
        MeditationDatabase db = MeditationDatabase.getInstance();

        List<String> uids = new ArrayList<>();
        for (MeditationCategory c : db.getCategoryList()) uids.add(c.getUid());
        // Categories come back in this fixed order.
        assertEquals(Arrays.asList("morning", "breath", "sleep", "focus", "calm"), uids);

        int total = 0;
        for (String uid : uids) total += db.getIdListByCategoryId(uid).size();
        // 69 meditations over the five categories, 15 of them in "morning".
        assertEquals(69, total);
        assertEquals(15, db.getIdListByCategoryId("morning").size());

        // an empty titleAlt takes the category name
        List<Integer> breath = db.getIdListByCategoryId("breath");
        Meditation first = db.getMeditation(breath.get(0));
        assertEquals("শ্বাসের ধ্যান", first.getTitle());
        assertEquals("breath_01.mp3", first.getFilename());
        // The second entry of the category gets a different title from the first.
        assertEquals("শ্বাসের ধ্যান - পর্ব ২", db.getMeditation(breath.get(1)).getTitle());
        assertFalse(first.fav);
        assertEquals("https://files.example/media/image/publication/sleep.jpg",
                db.getCategory("sleep").getImgUrl());

        // the file-name lookup used by the file search
        assertEquals((int) breath.get(1), db.getMeditationIdByFileName("breath_02.mp3"));
        // An unknown file name gives 0 rather than an exception.
        assertEquals(0, db.getMeditationIdByFileName("nothing.mp3"));
    }

    @Test
    public void favouritesLocalFilesAndLastPlayedSurviveAReopen() throws Exception {
        MeditationDatabase db = MeditationDatabase.getInstance();
        List<Integer> ids = db.getIdListByCategoryId("focus");
        Meditation a = db.getMeditation(ids.get(0));
        Meditation b = db.getMeditation(ids.get(1));
        // The file must exist, since localFileExists is checked after the reopen.
        File audio = new File(app.getFilesDir(), "audios/focus_02.mp3");
        audio.getParentFile().mkdirs();
        audio.createNewFile();

        db.markMeditationAsFavorite(a);
        db.markMeditationAsFavorite(b);
        // Marked then unmarked, so only b should remain a favourite.
        db.unMarkMeditationAsFavorite(a);
        b.setLocalFileAbsPath(audio.getAbsolutePath());
        db.saveLocalLocation(b);
        db.updateLastPlayedTime(b);

        // Closes the singletons and reopens them on the same files, so what follows must come from
        // disk, not memory.
        TestMeditationApplication.restart();
        db = MeditationDatabase.getInstance();
        assertEquals(Arrays.asList(ids.get(1)), db.getFavoriteList());
        Meditation b2 = db.getMeditation(ids.get(1));
        assertTrue(b2.fav);
        assertTrue(b2.localFileExists());
        assertEquals(b.getLastPlayedTimeMillis(), b2.getLastPlayedTimeMillis());
        assertEquals((int) ids.get(1), db.getMeditationIdByLocalLocation(audio.getAbsolutePath()));
        // a was never played, so its last-played time is null, not 0.
        assertEquals(null, db.getMeditation(ids.get(0)).getLastPlayedTimeMillis());
    }

    @Test
    public void olderStoreIsMigratedKeepingItsFavourites() throws Exception {
        // Writes the old schema under the same file name the store opens; version 8 makes the
        // store upgrade it.
        File path = app.getDatabasePath("meditation.sqlite");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("create table list(_id integer primary key autoincrement, name text, link text, fav integer)");
        old.execSQL("create table categories(_id integer primary key autoincrement, uid text, name text)");
        // Old links use a hyphen; the assertion below shows sleep-03.mp3 matched to the row with
        // file name sleep_03.mp3.
        old.execSQL("insert into list(name, link, fav) values ('a', 'https://old.example/audio/sleep-03.mp3', 1)");
        old.execSQL("insert into list(name, link, fav) values ('b', 'https://old.example/audio/sleep-04.mp3', 0)");
        // no CSV row names this old file, so this favourite is not carried over
        old.execSQL("insert into list(name, link, fav) values ('c', 'https://old.example/audio/gone.mp3', 1)");
        old.setVersion(8);
        old.close();

        MeditationDatabase db = MeditationDatabase.getInstance();
        // After migration the full catalogue is present: five categories and a late calm entry.
        assertEquals(5, db.getCategoryList().size());
        List<Integer> favs = db.getFavoriteList();
        assertEquals(1, favs.size());
        assertEquals("sleep_03.mp3", db.getMeditation(favs.get(0)).getFilename());
        assertNotEquals(0, db.getMeditationIdByFileName("calm_13.mp3"));
    }
}
