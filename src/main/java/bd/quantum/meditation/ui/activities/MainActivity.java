/*
 * Shows the home screen, where an expandable meditation list and a favorites list share one spot
 * with only one visible at a time, and a navigation drawer leads to history, favorites,
 * notifications, rating, feedback and more. It is registered on the default EventBus only between
 * onResume and onPause, so events posted while it is in the background are not received. Data-set
 * events refresh the meditation list, a search match saves a file's path and refreshes both lists,
 * an open event launches MeditationActivity, and a web-database event offers to rebuild the
 * adapters. isFavoritesPageShown tracks the visible page and steers the back button.
 */
package bd.quantum.meditation.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import bd.org.qm.gui.AboutQuantumActivity;
import bd.org.qm.xnotification.ActivityNotificationTime;
import bd.org.qm.xnotification.XNotificationScheduler;
import bd.quantum.meditation.R;
import bd.quantum.meditation.db.Lite;
import bd.quantum.meditation.db.MeditationDatabase;
import bd.quantum.meditation.firebase.FMS;
import bd.quantum.meditation.models.Events;
import bd.quantum.meditation.models.Meditation;
import bd.quantum.meditation.notification.MeditationNotification;
import bd.quantum.meditation.ui.adapters.FavoritesAdapter;
import bd.quantum.meditation.ui.adapters.MedExpandableListAdapter;
import bd.quantum.meditation.ui.views.AnimatedExpandableListView;
import bd.quantum.meditation.utils.MailUtils;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "MainActivity";

    /**
     * These fields are filled by ButterKnife.bind in onCreate and are null before that call.
     */
    @BindView(R.id.lvExp)
    AnimatedExpandableListView expListView;

    @BindView(R.id.listView_favourites_main_view)
    ListView favListView;

    @BindView(R.id.drawer_layout)
    DrawerLayout drawer;

    public MedExpandableListAdapter listAdapter;
    public FavoritesAdapter favoritesAdapter;

    /**
     * Changed only by animateToHomepage and animateToFavorites; onBackPressed reads it.
     */
    boolean isFavoritesPageShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The SDK level is sent as a string parameter.
        Lite.logEvent(Lite.MAIN_ACTIVITY_CREATED, "" + Build.VERSION.SDK_INT);

        // Binding has to follow setContentView because it looks the views up in the inflated
        // layout.
        ButterKnife.bind(this);
        drawer = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle links the toolbar's drawer button to the drawer, and syncState makes its icon
        // match the drawer's current open or closed state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        rebindDataSet();

        // These three calls run on every onCreate.
        XNotificationScheduler.scheduleNext(this);

        MeditationNotification.cancelNotification(this);

        FMS.fireUpFMS();

    }

    private void rebindDataSet() {
        // Replaces both adapters with new instances instead of notifying the old ones, so each
        // list rereads its data; used at start and by the snackbar's REFRESH action.
        favoritesAdapter = new FavoritesAdapter(this);
        favListView.setAdapter(favoritesAdapter);

        listAdapter = new MedExpandableListAdapter(this);
        expListView.setAdapter(listAdapter);
    }

    private void registerEventBus() {
        // The isRegistered checks let these helpers be called repeatedly, since EventBus throws
        // when an already registered subscriber registers again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void unRegisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    //region broadcast-receivers
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHandleDataSetChangedEvent(Events.DataSetChangedEvent dataSetChangedEvent) {

        // Only the meditation list is refreshed here; the favorites adapter is left untouched, and
        // other event names are ignored.
        switch (dataSetChangedEvent.eventName) {
            case Events.DataSetChangedEvent.EVENT_MEDITATION_LIST_DATA_SET_CHANGED:
                listAdapter.notifyDataSetChanged();
                break;

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFileMatchedFromSearch(Events.FileMatchedFromSearchEvent fileFound) {
        // The match is by file name only: the id comes from the name, and the full path found on
        // disk is then saved on that meditation.
        int id = MeditationDatabase.getInstance().getMeditationIdByFileName(fileFound.file.getName());

        Meditation m = MeditationDatabase.getInstance().getMeditation(id);

        m.setLocalFileAbsPath(fileFound.file.getAbsolutePath());

        MeditationDatabase.getInstance().saveLocalLocation(m);

        // Both adapters are notified so each list redraws with the saved path.
        listAdapter.notifyDataSetChanged();
        favoritesAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActionMeditationOpen(Events.ActionOpenMeditationEvent openEvent) {
        Intent intent = new Intent(this, MeditationActivity.class);
        // Only the meditation's id travels in the intent, under KEY_MEDITATION_ID.
        intent.putExtra(MeditationActivity.KEY_MEDITATION_ID, openEvent.meditation._id);
        startActivity(intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventWebDb(Events.WebDbEvent event)
    {
       if(event.type.equals(Events.WebDbEvent.EVENT_TYPE_HAS_NEW_MEDITATIONS))
       {
           Snackbar snack=Snackbar.make(findViewById(android.R.id.content),"New Meditations(s) retrieved",Snackbar.LENGTH_LONG);
           // The REFRESH action rebuilds both adapters and then dismisses the snackbar.
           snack.setAction("REFRESH",v->{rebindDataSet();snack.dismiss();});
           snack.setActionTextColor(getResources().getColor(android.R.color.holo_green_dark));
           snack.show();
       }
    }
    //endregion

    //region activity-lifecycle
    @Override
    protected void onResume() {
        super.onResume();
        registerEventBus();
        Lite.logEvent(Lite.MAIN_ACTIVITY_RESUME, "" + Build.VERSION.SDK_INT);
        // Notifying on every resume makes changes written from other screens, such as the
        // last-played time set during playback, show on return.
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with registerEventBus in onResume, so events stop arriving once the screen is
        // paused.
        unRegisterEventBus();
        Lite.logEvent(Lite.MAIN_ACTIVITY_PAUSE, "" + Build.VERSION.SDK_INT);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // Back closes an open drawer first, then leaves favorites for the home list, and only on
        // the home list asks to exit.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {

            if (isFavoritesPageShown) {
                animateToHomepage();
            } else {
                new AlertDialog.Builder(this)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle("Confirm")
                        .setMessage("Are you sure you want to leave?")
                        .setPositiveButton("Yes", (dialog, which) -> super.onBackPressed())
                        .setNegativeButton("No", (dialog, which)
                                -> Lite.logEvent(Lite.EXIT_CONFIRMATION_NO, ""))
                        .show();

                // Logged when the dialog opens, before the user has chosen.
                Lite.logEvent(Lite.EXIT_CONFIRM_SHOWN, "");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The settings item opens the notification time screen; any other item goes to the default
        // handling.
        if (id == R.id.action_settings) {
            Lite.logEvent(Lite.SETTINGS_SELECTED, Lite.PARAM_SETTINGS_NOTIFICATION);
            startActivity(new Intent(this, ActivityNotificationTime.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    //endregion

    //region Favourites

    void animateToHomepage() {
        // No animation runs here: the page switch is immediate, through scale and visibility
        // together.
        favListView.setScaleX(0.0f);
        favListView.setVisibility(View.GONE);
        expListView.setScaleX(1.0f);
        expListView.setVisibility(View.VISIBLE);
        setTitle(getResources().getString(R.string.app_name));
        isFavoritesPageShown = false;
    }

    void animateToFavorites() {
        // A new adapter is built on every visit, so the favorites list is read again from current
        // data.
        favoritesAdapter = new FavoritesAdapter(this);
        favListView.setAdapter(favoritesAdapter);
        favListView.setScaleX(1.0f);
        favListView.setVisibility(View.VISIBLE);
        expListView.setScaleX(0.0f);
        expListView.setVisibility(View.GONE);
        setTitle("Favorite");

        isFavoritesPageShown = true;
    }
    //endregion

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_home) {

            animateToHomepage();
            Lite.logEvent(Lite.NAV_ITEM_SELECTED, "homepage");
        } else if (id == R.id.nav_stat) {

            startActivity(new Intent(this, HistoryActivity.class));
            Lite.logEvent(Lite.NAV_ITEM_SELECTED, "history");
        } else if (id == R.id.nav_fav) {

            animateToFavorites();

            Lite.logEvent(Lite.NAV_ITEM_SELECTED, "favorites");
        } else if (id == R.id.action_menu_rate_us) {

            Lite.logEvent(Lite.NAV_ITEM_SELECTED, "rate-us");
            String appPackageName = getPackageName();
            try {
                // The market scheme opens a store app; with none installed the call throws
                // ActivityNotFoundException and the web page opens instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }

        } else if (id == R.id.action_menu_feedback) {

            Lite.logEvent(Lite.NAV_ITEM_SELECTED, "feedback");

            // The mail body begins with three blank lines for the user's own text, followed by the
            // device maker and model, the OS codename with its SDK level, and the app version.
            String device = "Device: " + Build.MANUFACTURER + " " + Build.MODEL;
            String os = "OS: " + Build.VERSION.CODENAME + " (Version: " + Build.VERSION.SDK_INT + ")";
            String app= "App Version: "+SplashActivity.getVersionName(this);
            String client = "\n\n\n" + device + "\n" + os + "\n"+app;

            MailUtils.sendEmail(
                    this, "Example Studio", "feedback@studio.example",
                    "Feedback About Meditation Android App", client
            );
        } else if (id == R.id.nav_info) {
            startActivity(new Intent(this, AboutQuantumActivity.class));
            Lite.logEvent(Lite.NAV_ITEM_SELECTED, "about-quantum");
        } else if (id == R.id.action_menu_more_apps) {
            Lite.logEvent(Lite.NAV_ITEM_SELECTED, "more-apps");
            try {
                // Same store-app-first pattern as rate-us, falling back to the web page.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example+Studio")));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Studio")));
            }

        }
        else if(id==R.id.nav_notifications)
        {
           startActivity(new Intent(this,NotificationActivity.class));
        }

        // Every item, including ones matched by no branch, closes the drawer and is reported as
        // handled.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
