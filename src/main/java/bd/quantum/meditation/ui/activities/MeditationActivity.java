/*
 * Shows one meditation's title and category image, plays its audio through a MediaUiController,
 * and downloads the audio first when no local copy exists. onCreate picks the meditation and then
 * either starts playback or launches a MeditationDownloader. The downloader streams the file into
 * a temp file in the app's "audios" directory, renames it on success and records the path in
 * MeditationDatabase. On the main thread it drives the progress ring, then plays, posts a
 * notification, or reports a cancel or error. Play and notification events from EventBus arrive
 * only between onResume and onPause, while the broadcast receiver for notification actions lives
 * until onDestroy.
 */
package bd.quantum.meditation.ui.activities;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import bd.quantum.meditation.R;
import bd.quantum.meditation.db.Lite;
import bd.quantum.meditation.db.MeditationDatabase;
import bd.quantum.meditation.download.DownloadCompleteNotification;
import bd.quantum.meditation.models.Events;
import bd.quantum.meditation.models.Meditation;
import bd.quantum.meditation.models.MeditationCategory;
import bd.quantum.meditation.notification.AppNotificationManager;
import bd.quantum.meditation.notification.RemotePlayActionReceiver;
import bd.quantum.meditation.services.MeditationPlayer;
import bd.quantum.meditation.ui.MediaUiController;
import bd.quantum.meditation.utils.AssetUtils;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.galrerio.gui.ProgressView;
import org.galrerio.particles.graphiclib.ParticleView;

public class MeditationActivity extends BaseActivity {
    /**
     * Intent extra holding the meditation id; when the extra is absent it reads as 0, which
     * onCreate treats as "no id given", so id 0 can't be requested this way.
     */
    public static final String KEY_MEDITATION_ID = "key_meditation_id";
    private static final String TAG = MeditationActivity.class.getSimpleName();
    @BindView(R.id.img)
    ImageView img;
    @BindView(R.id.pb)
    ProgressView progressView;
    @BindView(R.id.textView_title)
    TextView textViewTitle;
    ParticleView mParticleView;
    @BindView(R.id.downloadInfo)
    View downloadInfoView;
    private Meditation meditation;
    /**
     * Built in onCreate and rebuilt when the play notification is cleared; all playback and the
     * visibility of the play widgets go through it.
     */
    private MediaUiController controller;
    private MeditationCategory category;
    /**
     * Created and registered at most once per instance (guarded by the null check in onResume),
     * and unregistered and nulled in onDestroy.
     */
    private BroadcastReceiver remotePlayActionReceiver;
    /**
     * The task of the current download; while it is set, back and home ask whether to cancel
     * before leaving.
     */
    private MeditationDownloader downloader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_meditation);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Must run after setContentView so the bound views exist, and before the controller and
        // particle view are set up from them.
        ButterKnife.bind(this);
        assignMediaUiController();
        initGraphics();

        // Selection order: an id in the intent wins, for example 7 loads meditation 7; with no
        // extra, the controller's current meditation is used; if both give null, meditation 1 is
        // the fallback.
        int meditationId = getIntent().getIntExtra(KEY_MEDITATION_ID, 0);
        if (meditationId != 0) //given id
            meditation = MeditationDatabase.getInstance().getMeditation(meditationId);
        else //not given, selected from list
            meditation = controller.getCurrentMeditation();

        if (meditation == null) //in case both method failed
            meditation = MeditationDatabase.getInstance().getMeditation(1);

        // Relies on the chain above having produced a meditation; its categoryUid selects the
        // category whose image is loaded next.
        category = MeditationDatabase.getInstance().getCategory(meditation.categoryUid);

        Glide.with(img).load(category.getImgUrl()).into(img);

        textViewTitle.setText(meditation.getTitle());
        textViewTitle.setTypeface(AssetUtils.getInstance().solaimanLipiTypeface);

        // The download panel starts hidden; onPreExecute shows it only once a download begins.
        downloadInfoView.setVisibility(View.GONE);

        // Converts 16dp to pixels for this screen's density: at density 3.0 this gives 16 × 3 =
        // 48.0, cast to 48 px for the ring width.
        final float barThickness = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());

        progressView.setBarWidth((int) barThickness);

        if (meditation.localFileExists()) {
            // Starts playback only when nothing is playing, the player has no prepared media, and
            // this is not the same object as the controller's current meditation (an identity
            // check). So reopening the screen for the track already loaded does not restart it.
            if (!controller.isPlaying() && !MeditationPlayer.getInstance().hasMediaPlayerReady() && meditation != controller.getCurrentMeditation()) {
                controller.play(meditation);
            }
        } else {
            // Without a local file, playback is deferred: onPostExecute starts it if the download
            // succeeds and the screen is still showing.
            startDownload(meditation);
        }
    }

    private void registerEventBus() {
        // The isRegistered check matters because EventBus throws when the same subscriber
        // registers twice, and onResume runs on every return to the screen.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void unRegisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private void assignMediaUiController() {
        controller = MediaUiController.buildWith(findViewById(R.id.mediaInfoHolder));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHandleNotificationEvent(final Events.NotificationEvent event) {
        switch (event.name) {
            case Events.NotificationEvent.EVENT_PLAY_NOTIFICATION_CLEARED:
                assignMediaUiController();
                break;

            default:
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaPlayEvent(final Events.PlayEvent event) {
        // Every play event is forwarded to the controller, which updates the on-screen media
        // widgets.
        controller.handleMediaActionEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        controller.onActivityDestroy();
        Log.e(TAG, "onDestroy()");
        if (remotePlayActionReceiver != null) {
            this.unregisterReceiver(remotePlayActionReceiver);
            remotePlayActionReceiver = null;
        }
        Lite.logEvent(Lite.MAIN_ACTIVITY_FINISH, "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerEventBus();
        controller.onActivityResume();

        // The null check keeps a second receiver from being registered on later resumes; only
        // onDestroy resets the field.
        if (remotePlayActionReceiver == null) {
            remotePlayActionReceiver = new RemotePlayActionReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(AppNotificationManager.INTENT_ACTION_PLAY);
            intentFilter.addAction(AppNotificationManager.INTENT_ACTION_PAUSE);
            intentFilter.addAction(AppNotificationManager.INTENT_ACTION_CLEAR);
            this.registerReceiver(remotePlayActionReceiver, intentFilter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unRegisterEventBus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.e(TAG, "android.R.id.home is selected");
                onAttemptToFinish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        Log.e(TAG, "onBackPressed()");
        onAttemptToFinish();
    }

    /**
     * Both the toolbar home button and the back button lead here, so a pending download always
     * gets the cancel prompt.
     */
    private void onAttemptToFinish() {
        // downloader is set in startDownload and stays non-null until onPostExecute clears it.
        if (downloader != null) {
            new AlertDialog.Builder(this)
                    .setTitle("Cancel download?")
                    .setMessage(R.string.meditation_download_cancel_msg)
                    .setPositiveButton("Yes", (dialog, which) -> {
                        // Checked again because onPostExecute may have cleared the field while the
                        // dialog was open.
                        if (downloader != null) {
                            // This only sets a flag. The task stops after its current chunk and
                            // deletes its temp file, while finish() proceeds at once.
                            // onPostExecute then sees the activity finishing and returns without
                            // touching the UI.
                            downloader.cancelDownload();
                        }
                        finish();
                    })
                    .setNegativeButton("No", (dialog, which) -> dialog.dismiss())
                    .show();
        } else {
            finish();
        }
    }

    @Override
    public void finish() {
        // Every exit path (home, back or the cancel dialog) lets the controller react before the
        // activity finishes.
        controller.onActivityFinish();
        super.finish();
    }

    public void startDownload(Meditation meditation) {
        Toast.makeText(this, "Downloading Meditation : " + meditation.getTitle(), Toast.LENGTH_SHORT).show();

        // Each call creates a new task and replaces the field; an AsyncTask instance can be
        // executed only once.
        downloader = new MeditationDownloader(this);
        downloader.execute(meditation);
    }

    void initGraphics() {
        mParticleView = findViewById(R.id.particle_view);
        // The listener fires once layout is done, so the particle view has its real size before
        // init. Removing the listener on its first call makes init and the bitmap setup run only
        // once.
        mParticleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16; older releases only offer the
                // older removeGlobalOnLayoutListener spelling.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mParticleView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mParticleView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                mParticleView.init(MeditationActivity.this);
                Bitmap circleBmp = BitmapFactory.decodeResource(getResources(), R.drawable.circle_blur_x64);
                mParticleView.setCircleBmp(circleBmp);
            }
        });
    }

    /**
     * Static and holding only a WeakReference, so the running task keeps no strong hold on the
     * activity. Once the activity is gone, get() returns null and each UI callback returns early.
     */
    private static class MeditationDownloader extends AsyncTask<Meditation, String, Meditation> {

        private WeakReference<MeditationActivity> reference;
        private final File cacheDir;
        String lastErrorMessage = null;
        /**
         * Volatile because cancelDownload writes it on the main thread while the download loop
         * reads it on the background thread.
         */
        private volatile boolean downloadEnabled = true;

        MeditationDownloader(MeditationActivity activity) {
            reference = new WeakReference<>(activity);
            // Audio is stored under the app's internal files directory in "audios"; the mkdirs
            // result is only logged.
            cacheDir = new File(activity.getFilesDir(), "audios");
            if (!cacheDir.exists()) {
                final boolean mkdirs = cacheDir.mkdirs();
                Log.e(TAG, "Creating " + cacheDir.getAbsolutePath() + "\n" + "Dir Creation Status : " + mkdirs);
            }
            Log.e(TAG, "Dir Initialized : " + cacheDir.getAbsolutePath());
        }

        private void cancelDownload() {
            downloadEnabled = false;
        }

        @Override
        protected Meditation doInBackground(Meditation... meditations) {
            final Meditation meditation = meditations[0];
            final File finalFile = new File(cacheDir, meditation.generateLocalFileName());
            // A random UUID name keeps partial data away from the final file name; the file is
            // renamed only after the loop ends without a cancel.
            final File tempFile = new File(cacheDir, UUID.randomUUID().toString());
            final String tempFileAbsolutePath = tempFile.getAbsolutePath();
            final String finalFileAbsolutePath = finalFile.getAbsolutePath();

            long downloadingStartTime = System.currentTimeMillis();
            Lite.logEvent(Lite.DOWNLOAD_STARTED, "");
            try {
                // This first connection only supplies the content length; the data itself is
                // fetched by a second request through url.openStream() below.
                final URL url = new URL(meditation.getHttpUrl());
                URLConnection connection = url.openConnection();
                connection.connect();

                // this will be useful so that you can show a typical 0-100%
                // progress bar
                int fileLength = connection.getContentLength();
                // download the file
                InputStream input = new BufferedInputStream(url.openStream(), 131072);
                // A 128 KiB buffered stream is read in 256 KiB chunks.
                OutputStream output = new FileOutputStream(tempFileAbsolutePath);

                byte data[] = new byte[262144];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress, when the server gave a length
                    if (fileLength > 0)
                        publishProgress("" + (int) (100 * total / fileLength));
                    output.write(data, 0, count);

                    // Checked after the write, so the chunk just read still lands in the temp file
                    // before the loop stops.
                    if (!downloadEnabled) {
                        break;
                    }
                }

                output.flush();
                output.close();
                input.close();

                // On success the temp file takes the final name, and the path is stored on the
                // meditation and in the database. After a cancel, the temp file is deleted
                // instead.
                if (downloadEnabled) {
                    tempFile.renameTo(finalFile);
                    meditation.setLocalFileAbsPath(finalFileAbsolutePath);
                    MeditationDatabase.getInstance().saveLocalLocation(meditation);
                } else {
                    tempFile.delete();
                }

                long downloadingEndTime = System.currentTimeMillis();
                // Integer division gives whole seconds: 4,999 ms gives 4, which falls in the
                // under-5-seconds bucket; 12,000 ms gives 12, which falls in the under-15 bucket.
                long timeSpent = (downloadingEndTime - downloadingStartTime) / 1000;

                // Buckets are checked in ascending order and the first match logs and returns; at
                // 180 s or more none matches, and the method returns at its end without a
                // completion event.
                if (timeSpent < 5) { //less than 5 seconds
                    Lite.logEvent(Lite.DOWNLOAD_COMPLETED, Lite.PARAM_TIME_INTERVAL_LESS_THAN_5_SECONDS);
                    return meditation;
                }

                if (timeSpent < 10) {//less than 10 seconds
                    Lite.logEvent(Lite.DOWNLOAD_COMPLETED, Lite.PARAM_TIME_INTERVAL_LESS_THAN_10_SECONDS);
                    return meditation;
                }

                if (timeSpent < 15) {//less than 15 seconds
                    Lite.logEvent(Lite.DOWNLOAD_COMPLETED, Lite.PARAM_TIME_INTERVAL_LESS_THAN_15_SECONDS);
                    return meditation;
                }

                if (timeSpent < 60) { //less than 60 seconds
                    Lite.logEvent(Lite.DOWNLOAD_COMPLETED, Lite.PARAM_TIME_INTERVAL_LESS_THAN_1_MINUTE);
                    return meditation;
                }

                if (timeSpent < 180) { //less than 3 Minute
                    Lite.logEvent(Lite.DOWNLOAD_COMPLETED, Lite.PARAM_TIME_INTERVAL_LESS_THAN_3_MINUTE);
                    return meditation;
                }

            } catch (Exception e) {
                // Any failure is kept in lastErrorMessage, which onPostExecute checks first, and
                // the partial temp file is removed. The meditation is still returned.
                Log.e(TAG, "Download Error : " + e.getMessage());
                lastErrorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
                tempFile.delete();
            }

            return meditation;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Every UI callback first checks that the activity still exists and is not finishing.
            MeditationActivity activity = reference.get();
            if (activity == null || activity.isFinishing())
                return;
            activity.downloadInfoView.setVisibility(View.VISIBLE);
            // The play controls stay hidden during the download; onPostExecute shows them again
            // after a success or a cancel.
            activity.controller.hidePlayControlWidgets();
            activity.progressView.setVisibility(View.VISIBLE);
            // The ring starts at 30 until the first progress update replaces it.
            activity.progressView.setProgress(30);
            activity.progressView.setColorOne("#0caade");
            activity.progressView.setColorTwo("#75DDFF");
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            int progress = 0;
            try {
                // The value arrives as a string from publishProgress; an unparsable value shows as
                // 0.
                progress = Integer.parseInt(values[0]);
            } catch (Exception e) {
                progress = 0;
            }
            MeditationActivity activity = reference.get();
            if (activity == null || activity.isFinishing())
                return;
            // Progress is not drawn while the controller is playing.
            if (activity.controller.isPlaying())
                return;
            Log.e(TAG, "Progress : " + progress);
            activity.progressView.setProgress(progress);
        }

        @Override
        protected void onPostExecute(Meditation result) {
            super.onPostExecute(result);

            MeditationActivity activity = reference.get();
            // If the activity is gone or finishing, nothing below runs, and that includes clearing
            // the downloader field.
            if (activity == null || activity.isFinishing())
                return;

            // On error the download views are hidden and downloader cleared; the play controls
            // stay hidden, as there is nothing to play.
            if (lastErrorMessage != null) {
                Toast.makeText(activity, "Download Unsuccessful : " + lastErrorMessage, Toast.LENGTH_SHORT).show();
                Lite.logEvent(Lite.DOWNLOAD_ERROR, lastErrorMessage);
                activity.progressView.setVisibility(View.GONE);
                activity.downloadInfoView.setVisibility(View.GONE);
                activity.downloader = null;
                return;
            }

            activity.progressView.setVisibility(View.GONE);
            activity.controller.showPlayControlWidgets();
            activity.downloadInfoView.setVisibility(View.GONE);

            // Three outcomes: on a cancel, show a toast and delete any file under the final name;
            // if the controller is idle and the activity is showing, play the result; otherwise
            // post a download-complete notification.
            if (!downloadEnabled) {
                Toast.makeText(activity, "Download Canceled", Toast.LENGTH_SHORT).show();
                new File(cacheDir, result.generateLocalFileName()).delete();
            } else if (!activity.controller.isPlaying() && activity.isActivityShowing()) {
                activity.controller.play(result);
            } else {
                DownloadCompleteNotification.notify(activity, result.getTitle());
            }

            // Clearing the field makes back and home leave directly again.
            activity.downloader = null;
        }


    }

}
