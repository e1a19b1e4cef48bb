/*
 * Drives the main screen under Robolectric from end to end: the expandable category list, starring
 * meditations, the favorites page, back-button handling, drawer and options-menu navigation, and
 * the history screen. Each test builds a MainActivity, either through start() or through an
 * ActivityController. It then advances the main looper with idle, so layouts and expand or
 * collapse animations settle before any view is read. Expected titles, ids and counts come from
 * the MeditationDatabase and HistoryDatabase singletons rather than from fixed values. Screens
 * that the activity launches are checked through the shadow application's queue of started intents
 * and are not run.
 */
package bd.quantum.meditation.ui.activities;

import static bd.quantum.meditation.ui.activities.ScreensTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;

import bd.org.qm.gui.AboutQuantumActivity;
import bd.org.qm.xnotification.ActivityNotificationTime;
import bd.quantum.meditation.R;
import bd.quantum.meditation.TestMeditationApplication;
import bd.quantum.meditation.db.HistoryDatabase;
import bd.quantum.meditation.db.MeditationDatabase;
import bd.quantum.meditation.models.MeditationCategory;
import bd.quantum.meditation.ui.views.AnimatedExpandableListView;

import com.google.android.material.navigation.NavigationView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Resolves strings and reaches the shadow application, whose queue of started activities
     * nextStarted drains.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * setup() runs create, start and resume. The extra 100 ms of looper time lets the list lay
     * out, so getChildAt returns real rows instead of null.
     */
    private static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        return main;
    }

    /** Clicks a category header (as a user taps it) and lets the animation run. */
    private static void tapGroup(AnimatedExpandableListView list, int group) {
        // Converts the group index to a flat list position, then subtracts the first visible
        // position, because getChildAt indexes only the rows that are currently attached. For
        // example, flat position 3 with first visible 0 gives child 3. A group scrolled off screen
        // would yield null here.
        int pos = list.getFlatListPosition(AnimatedExpandableListView.getPackedPositionForGroup(group));
        list.getChildAt(pos - list.getFirstVisiblePosition()).performClick();
    }

    /**
     * Uses the same conversion as tapGroup, but for a child row. The group must already be
     * expanded and on screen, or the position does not match an attached row.
     */
    private static View childRow(AnimatedExpandableListView list, int group, int child) {
        int pos = list.getFlatListPosition(AnimatedExpandableListView.getPackedPositionForChild(group, child));
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    /**
     * Reads which drawable resource the star button was last set from, through Robolectric's
     * shadow, so tests compare resource ids instead of bitmaps.
     */
    private static int starRes(View row) {
        return shadowOf(((ImageButton) row.findViewById(R.id.meditation_favorite)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void categoriesListWithBanglaCountsAndExpandAndCollapse() {
        MainActivity main = start();
        AnimatedExpandableListView list = main.findViewById(R.id.lvExp);
        List<MeditationCategory> categories = MeditationDatabase.getInstance().getCategoryList();
        // The adapter holds one header per category in the database.
        assertEquals(categories.size(), list.getExpandableListAdapter().getGroupCount());

        View group = list.getChildAt(0);
        assertEquals(categories.get(0).getName(), ((TextView) group.findViewById(R.id.lblListHeader)).getText().toString());
        int count = MeditationDatabase.getInstance().getIdListByCategoryId(categories.get(0).getUid()).size();
        // Maps each decimal digit to the Bengali digit at the same offset from U+09E6, so a count
        // of 12 becomes U+09E7 U+09E8. The footer must show this string in parentheses.
        String bangla = Integer.toString(count).chars().mapToObj(c -> String.valueOf((char) ('\u09E6' + c - '0')))
                .reduce("", String::concat);
        assertEquals("(" + bangla + ")", ((TextView) group.findViewById(R.id.lblListGroupFooter)).getText().toString());

        tapGroup(list, 0);
        assertTrue(list.isGroupExpanded(0));
        // Waits past the expand animation, so the first child is fully faded in, which the alpha
        // of 1 below confirms.
        idle(400);
        View row = childRow(list, 0, 0);
        assertEquals(1f, row.getAlpha(), 0.001f);
        int firstId = MeditationDatabase.getInstance().getIdListByCategoryId(categories.get(0).getUid()).get(0);
        assertEquals(MeditationDatabase.getInstance().getMeditation(firstId).getTitle(),
                ((TextView) row.findViewById(R.id.textView_meditation_title)).getText().toString());

        tapGroup(list, 0);
        idle(400);
        assertFalse(list.isGroupExpanded(0));
        // Once the group is collapsed, the flat adapter holds only group headers, so its count
        // equals the group count.
        assertEquals(list.getExpandableListAdapter().getGroupCount(), list.getAdapter().getCount());
    }

    @Test
    public void starsSurviveARestartFavoritesListExactlyThemBackReturnsAndExitAsks() throws Exception {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        idle(100);
        AnimatedExpandableListView list = first.get().findViewById(R.id.lvExp);
        tapGroup(list, 0);
        idle(400);
        // Clicks the stars of children 0, 2, 1, 1 in that order. The net starred set is children 0
        // and 2, because child 1 is toggled twice and ends unstarred.
        for (int child : new int[]{0, 2, 1, 1}) { // 1 is starred and unstarred again
            childRow(list, 0, child).findViewById(R.id.meditation_favorite).performClick();
        }
        // Per this toggle sequence, ys marks a starred row and bs an unstarred one.
        assertEquals(R.drawable.ys, starRes(childRow(list, 0, 0)));
        assertEquals(R.drawable.bs, starRes(childRow(list, 0, 1)));
        List<Integer> ids = MeditationDatabase.getInstance().getIdListByCategoryId(
                MeditationDatabase.getInstance().getCategoryList().get(0).getUid());
        // Takes the first activity fully through its end of life before the application restart,
        // so the second half reads stars from a fresh activity rather than from the old views.
        first.pause().stop().destroy();

        // A new application and activity follow, so the stars asserted next must come from what
        // the first run stored.
        TestMeditationApplication.restart();
        MainActivity main = start();
        list = main.findViewById(R.id.lvExp);
        tapGroup(list, 0);
        idle(400);
        assertEquals(R.drawable.ys, starRes(childRow(list, 0, 0)));
        assertEquals(R.drawable.bs, starRes(childRow(list, 0, 1)));
        assertEquals(R.drawable.ys, starRes(childRow(list, 0, 2)));

        NavigationView nav = main.findViewById(R.id.nav_view);
        // Choosing the favorites drawer item swaps the lists: the favorites ListView becomes
        // visible and the category list is set to GONE.
        nav.getMenu().performIdentifierAction(R.id.nav_fav, 0);
        idle(100);
        ListView favs = main.findViewById(R.id.listView_favourites_main_view);
        assertEquals(View.VISIBLE, favs.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        // Favorites follow the order of the category's id list, ids.get(0) then ids.get(2), which
        // matches the children starred before the restart.
        assertEquals(Arrays.asList(ids.get(0), ids.get(2)), main.favoritesAdapter.meditationIdList);
        assertEquals(MeditationDatabase.getInstance().getMeditation(ids.get(0)).getTitle(),
                ((TextView) favs.getChildAt(0).findViewById(R.id.textView_meditation_title)).getText().toString());
        // the star on the Favorites page unstars in the store too
        favs.getChildAt(1).findViewById(R.id.meditation_favorite).performClick();
        // Unstarring the second favorite row, ids.get(2), leaves only ids.get(0) in the stored
        // favorites list.
        assertEquals(Arrays.asList(ids.get(0)), MeditationDatabase.getInstance().getFavoriteList());

        // The first back press only leaves the favorites page: the category list returns, the
        // title goes back to the app name, and the activity keeps running.
        main.onBackPressed();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, favs.getVisibility());
        assertEquals(app.getString(R.string.app_name), main.getTitle().toString());
        assertFalse(main.isFinishing());

        // On the category page, back asks for confirmation. The negative button keeps the activity
        // open, while the positive button on the next attempt finishes it.
        main.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(main.isFinishing());
    }

    /**
     * Each call takes one intent off the shadow application's queue of started activities. Calls
     * must therefore follow each launching action in the same order.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void drawerOpensScreensAndSendsStoreWebAndMailIntents() {
        MainActivity main = start();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // The drawer is opened first, so the test can check that picking an item closes it again.
        main.drawer.openDrawer(GravityCompat.START);
        idle(500);

        menu.performIdentifierAction(R.id.nav_stat, 0);
        assertEquals(HistoryActivity.class.getName(), nextStarted().getComponent().getClassName());
        idle(500);
        // After the stat item is picked and 500 ms of animation have run, the drawer is closed.
        assertFalse(main.drawer.isDrawerOpen(GravityCompat.START));
        menu.performIdentifierAction(R.id.nav_info, 0);
        assertEquals(AboutQuantumActivity.class.getName(), nextStarted().getComponent().getClassName());
        menu.performIdentifierAction(R.id.nav_notifications, 0);
        assertEquals(NotificationActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Settings is an options-menu item, not a drawer item, so it is clicked through the
        // activity's shadow.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(ActivityNotificationTime.class.getName(), nextStarted().getComponent().getClassName());

        menu.performIdentifierAction(R.id.action_menu_rate_us, 0);
        // Activity checking is still off here, so the store-scheme intents for rate-us and
        // more-apps are recorded even though no app could handle them.
        assertEquals("market://details?id=bd.quantum.meditation", nextStarted().getDataString());
        menu.performIdentifierAction(R.id.action_menu_more_apps, 0);
        assertEquals("market://search?q=pub:Example+Studio", nextStarted().getDataString());

        // Feedback wraps a SENDTO mail intent in a chooser. The mail intent is taken back out of
        // EXTRA_INTENT, and its text must include the app version.
        Intent chooser = nextStartedAfter(() -> menu.performIdentifierAction(R.id.action_menu_feedback, 0));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@studio.example", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App Version: 1.0"));

        // without a store app, rate-us falls back to the web page
        shadowOf(app).checkActivities(true);
        // With activity checking now on, only this web intent resolves, through the browser entry
        // registered below. The store intent therefore fails, and rate-us must fall back to this
        // URL.
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=bd.quantum.meditation"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        menu.performIdentifierAction(R.id.action_menu_rate_us, 0);
        assertEquals(web.getDataString(), nextStarted().getDataString());
    }

    private Intent nextStartedAfter(Runnable action) {
        action.run();
        return nextStarted();
    }

    @Test
    public void historyScreenListsPlaysByDay() {
        // Two plays are recorded before the screen starts. The history screen groups both into a
        // single row for today.
        HistoryDatabase.getInstance().insertHistory("A");
        HistoryDatabase.getInstance().insertHistory("B");
        MainActivity main = start();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_stat, 0);

        // Robolectric does not launch started activities by itself, so HistoryActivity is built
        // from the intent the drawer queued.
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, nextStarted()).setup().get();
        idle(100);
        ListView rows = history.findViewById(R.id.listView_history);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getChildAt(0);
        // The day row shows a count of 2 and lists the names newest first, one per line.
        assertEquals("2", ((TextView) row.findViewById(R.id.textView_stat_count)).getText().toString());
        assertEquals("B\nA", ((TextView) row.findViewById(R.id.textView_stat_details)).getText().toString());
        // The date field shows today's day of the month, taken from the same default Calendar.
        assertEquals(String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH)),
                ((TextView) row.findViewById(R.id.textView_date)).getText().toString());
    }
}
