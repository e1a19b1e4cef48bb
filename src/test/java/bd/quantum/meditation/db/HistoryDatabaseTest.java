/*
 * Checks that HistoryDatabase.getCountedHistoryList makes one entry per calendar day, newest day
 * first, each with a play count and its titles newest first joined by newlines, and that
 * HistoryAdapter shows one row per entry.
 */
package bd.quantum.meditation.db;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import bd.quantum.meditation.models.History;
import bd.quantum.meditation.ui.adapters.HistoryAdapter;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryDatabaseTest {

    @Test
    public void playsAreGroupedByDayNewestFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HistoryDatabase db = HistoryDatabase.getInstance();

        // two plays on a day two days ago, stored as the app stores them
        Calendar day = Calendar.getInstance();
        // Two days back at 10:00 keeps these rows on a different day from today's plays whatever
        // time the test runs.
        day.add(Calendar.DAY_OF_MONTH, -2);
        day.set(Calendar.HOUR_OF_DAY, 10);
        // Rows C and D are written straight to the table, one minute apart, to set a past
        // played_at that insertHistory would not give.
        SQLiteDatabase sql = db.getWritableDatabase();
        for (String title : new String[]{"C", "D"}) {
            ContentValues v = new ContentValues();
            v.put("title", title);
            v.put("played_at", day.getTimeInMillis());
            sql.insert("history", null, v);
            day.add(Calendar.MINUTE, 1);
        }
        sql.close();
        db.insertHistory("A");
        db.insertHistory("B");
        // The duplicate stays a separate play: today's count is 3, not 2.
        db.insertHistory("B");

        List<History> list = db.getCountedHistoryList();
        assertEquals(2, list.size());
        assertEquals(3, list.get(0).count);
        // Newest first with the duplicate kept, so B, B, A.
        assertEquals("B\nB\nA", list.get(0).meditationNames);
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), list.get(0).dayOfMonth);
        History older = list.get(1);
        assertEquals(2, older.count);
        assertEquals("D\nC", older.meditationNames);
        assertEquals(day.get(Calendar.DAY_OF_MONTH), older.dayOfMonth);
        assertEquals(day.get(Calendar.MONTH), older.month);

        // the History screen's adapter shows one row per day
        assertEquals(2, new HistoryAdapter(app).getCount());
    }
}
