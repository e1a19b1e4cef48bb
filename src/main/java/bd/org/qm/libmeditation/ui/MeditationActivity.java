/*
 * Shows one meditation with its image and title, and either plays its stored audio or downloads it
 * first. onCreate picks the meditation from the intent's uid, else from the media controller's
 * current item, else the first available one in the database. With offline audio it may start
 * playback; without it, a MeditationDownloader task streams the audio into a temp file under the
 * app's files directory and renames it on success. The activity and the task share the downloader
 * field, which is non-null while a download is pending, and the back, home and share handlers read
 * it to ask about cancelling or to refuse sharing. EventBus delivery is tied to resume and pause,
 * and media events are passed to the controller.
 */
package bd.org.qm.libmeditation.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import bd.org.qm.libmeditation.LibMeditation;
import bd.org.qm.libmeditation.R;
import bd.org.qm.libmeditation.db.MeditationDatabase;
import bd.org.qm.libmeditation.etc.RemoteLogger;
import bd.org.qm.libmeditation.models.DownloadRecord;
import bd.quantum.meditation.models.Events;
import bd.org.qm.libmeditation.models.Meditation;
import bd.quantum.meditation.download.DownloadCompleteNotification;
import bd.quantum.meditation.notification.AppNotificationManager;
import bd.quantum.meditation.notification.RemotePlayActionReceiver;
import bd.quantum.meditation.services.MeditationPlayer;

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

public class MeditationActivity extends AppCompatActivity {
    /**
     * Intent extra holding the uid of the meditation to show; when it is missing or empty,
     * onCreate falls back to the controller's current meditation.
     */
    public static final String KEY_MEDITATION_ID = "key_meditation_id";

    private static final String TAG = MeditationActivity.class.getSimpleName();

    private BroadcastReceiver remotePlayActionReceiver;
    private MenuItem bookmarkMenuItem;
    /**
     * Set in onCreateOptionsMenu; the download task makes it visible after a finished download
     * that starts playback.
     */
    private MenuItem offlineRemoveMenuItem;

    /**
     * Returns null when the intent carries no such extra; being protected, a subclass can override
     * where the uid comes from.
     */
    @Nullable
    protected String getMeditationUidFromIntent() {
        return getIntent().getStringExtra(KEY_MEDITATION_ID);
    }


    private Meditation meditation;
    private Drawable bookmarked;
    private Drawable unBookmarked;

    /**
     * Set by startDownload and cleared by onPostExecute after a successful or canceled download;
     * back, home and share use a non-null value to mean a download is still running.
     */
    private MeditationDownloader downloader;

    ProgressView progressView;
    ParticleView particleView;
    View downloadInfoView;
    TextView txtTitle;
    ImageView img;
    /**
     * Built from the mediaInfoHolder view, and built again when the play notification is cleared.
     */
    private MediaUiController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_meditation);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        progressView = findViewById(R.id.pb);
        txtTitle = findViewById(R.id.textView_title);
        downloadInfoView = findViewById(R.id.downloadInfo);
        img = findViewById(R.id.img);

        // Both icons are loaded once here so updateBookmarkIcon only has to choose between them.
        bookmarked = ResourcesCompat.getDrawable(getResources(), R.drawable.qm_med_bookmark_24, getTheme());
        unBookmarked = ResourcesCompat.getDrawable(getResources(), R.drawable.qm_med_bookmark_border_24, getTheme());
        // The controller must exist before the lookup below, which may ask it for the current
        // meditation.
        assignMediaUiController();

        initGraphics();
        String meditationUid = getMeditationUidFromIntent();
        if (!TextUtils.isEmpty(meditationUid)) {
            meditation = MeditationDatabase.getMeditation(meditationUid);
        } else {
            meditation = controller.getCurrentMeditation();
        }
        // Last fallback; the lines below dereference meditation without another check, so from
        // here on it must be non-null.
        if (meditation == null) {
            meditation = MeditationDatabase.getFirstAvailableMeditation();
        }
        Glide.with(img).load(meditation.getImageUrl()).into(img);
        txtTitle.setText(meditation.getTitle());
        downloadInfoView.setVisibility(View.GONE);

        // Converts 16 dp to pixels for the bar width; for example, on a screen with density 2.0
        // this gives 32 px.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        progressView.setBarWidth((int) px);

        // With stored audio, playback starts only when nothing is playing, the player has no
        // prepared media, and this meditation is not the same object as the controller's current
        // one; without stored audio the download starts instead.
        if (MeditationDatabase.hasOfflineAudio(meditation.getUid())) {
            if (!controller.isPlaying())
                if (!MeditationPlayer.getInstance().hasMediaPlayerReady())
                    if (meditation != controller.getCurrentMeditation()){
                        controller.play(meditation);
                    }

        } else {
            startDownload(meditation);
        }
    }

    /**
     * True between onResume and onPause; the download task reads it through isActivityShowing to
     * choose between playing at once and posting a notification.
     */
    private boolean isVisible = false;

    private void registerEventBus() {
        // The check avoids the exception EventBus throws when the same subscriber is registered
        // twice.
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
        controller = MediaUiController.buildWith(
                findViewById(R.id.mediaInfoHolder)
        );
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHandleNotificationEvent(Events.NotificationEvent event) {
        // Only the cleared-notification event is acted on; other event names are ignored.
        switch (event.name) {
            case Events.NotificationEvent.EVENT_PLAY_NOTIFICATION_CLEARED:
                assignMediaUiController();
                break;
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaPlayEvent(Events.PlayEvent playEvent) {
        // Delivered on the main thread, so the controller may touch views; events arrive only
        // while the activity is resumed, because registration follows onResume and onPause.
        controller.handleMediaActionEvent(playEvent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered here rather than in onPause, so notification play, pause
        // and clear actions are still received while the activity is in the background.
        controller.onActivityDestroy();
        Log.e(TAG, "onDestroy()");
        if (remotePlayActionReceiver != null) {
            unregisterReceiver(remotePlayActionReceiver);
            remotePlayActionReceiver = null;
        }
        RemoteLogger.logEvent(RemoteLogger.MAIN_ACTIVITY_FINISH, "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
        registerEventBus();
        controller.onActivityResume();
        // The null check makes only the first onResume create and register a receiver; later
        // resumes reuse it until onDestroy clears the field.
        if (remotePlayActionReceiver == null) {
            remotePlayActionReceiver = new RemotePlayActionReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(AppNotificationManager.INTENT_ACTION_PLAY);
            intentFilter.addAction(AppNotificationManager.INTENT_ACTION_PAUSE);
            intentFilter.addAction(AppNotificationManager.INTENT_ACTION_CLEAR);
            registerReceiver(remotePlayActionReceiver, intentFilter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
        // Play and notification events posted while paused are not delivered to this activity.
        unRegisterEventBus();
    }

    public boolean isActivityShowing() {
        return isVisible;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_meditation_view, menu);

        bookmarkMenuItem = menu.findItem(R.id.bookmark);
        offlineRemoveMenuItem = menu.findItem(R.id.remove_offline);

        // The remove option is shown only when offline audio exists for the shown meditation.
        // onPostExecute makes it visible again after a completed download.
        if (!MeditationDatabase.hasOfflineAudio(meditation.getUid())) {
            offlineRemoveMenuItem.setVisible(false);
        }

        updateBookmarkIcon();
        return true;
    }

    private void updateBookmarkIcon() {
        // Reads the bookmark state from the database each time, so it reflects a toggle made just
        // before.
        Drawable drawable = MeditationDatabase.isBookmarked(meditation.getUid()) ? bookmarked : unBookmarked;
        bookmarkMenuItem.setIcon(drawable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onAttemptToFinish();
            return true;
        }
        if (item.getItemId() == R.id.bookmark) {
            MeditationDatabase.toggleBookmarks(meditation.getUid());
            updateBookmarkIcon();

            // The message is chosen after the toggle from the new state: still bookmarked gives
            // the first text, otherwise the removal text.
            String msg = "Meditation bookmarked";
            if (!MeditationDatabase.isBookmarked(meditation.getUid())) {
                msg = "Meditation removed from bookmarks";
            }


            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            return true;
        }

        if (item.getItemId() == R.id.share) {
            // Sharing is refused while the downloader field is set, since the audio may not be
            // stored yet.
            if (downloader != null) {
                Toast.makeText(this, "Please wait for download...", Toast.LENGTH_SHORT).show();
            } else {
                LibMeditation.shareMeditationAudio(this, meditation);
            }
            return true;
        }

        if (item.getItemId() == R.id.remove_offline) {
            // After showing the dialog this branch falls through to the super call, so its return
            // value comes from the base class rather than being true.
            new AlertDialog.Builder(this)
                    .setTitle("Alert")
                    .setMessage("Remove this audio from offline cache?")
                    .setPositiveButton("Remove", (dialog, which) -> {
                        dialog.dismiss();
                        DownloadRecord record = MeditationDatabase.getDownloadRecord(meditation.getUid());
                        if (record != null) {
                            // Deletes the cached file, then the database record, then closes the
                            // activity; with no record only a toast is shown.
                            File f = new File(record.getCachedFileLocation());
                            f.delete();

                            MeditationDatabase.deleteDownloadRecord(record);
                            Toast.makeText(this, "Cached audio file deleted", Toast.LENGTH_SHORT).show();

                            finish();
                        } else {
                            Toast.makeText(this, "No offline audio found", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton("Cancel", (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .show();
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Log.e(TAG, "onBackPressed()");
        onAttemptToFinish();
    }

    private void onAttemptToFinish() {
        // A pending download asks for confirmation; Yes only sets the cancel flag, so the
        // background loop stops after its current chunk while the activity finishes.
        if (downloader != null) {
            new AlertDialog.Builder(this)
                    .setTitle("Cancel download?")
                    .setMessage(R.string.qm_meditation_download_cancel_msg)
                    .setPositiveButton("Yes", (dialog, which) -> {
                        // Checked again because the download may have finished and cleared the
                        // field while the dialog was open.
                        if (downloader != null) {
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
        // The back, home, remove and download-error paths all reach this override, so the
        // controller is told before the base finish.
        controller.onActivityFinish();
        super.finish();
    }

    /**
     * Each call makes a new task and replaces the downloader field.
     */
    public void startDownload(Meditation item) {
        Toast.makeText(this, "Downloading Meditation : " + item.getTitle(), Toast.LENGTH_SHORT).show();
        this.downloader = new MeditationDownloader(this);
        this.downloader.execute(item);
    }

    /**
     * Downloads one meditation's audio off the main thread and reports percent progress as
     * strings. It reaches the activity through a weak reference, and each UI callback first checks
     * that the activity still exists and is not finishing.
     */
    private static class MeditationDownloader extends AsyncTask<Meditation, String, Meditation> {
        private WeakReference<MeditationActivity> reference;
        private final File cacheDir;
        /**
         * Written on the main thread by cancelDownload and read by the background loop, hence
         * volatile.
         */
        private volatile boolean downloadEnabled = true;
        /**
         * Set by doInBackground on any exception; onPostExecute uses a non-null value to report
         * the failure and close the activity.
         */
        String lastErrorMessage = null;

        MeditationDownloader(MeditationActivity activity) {
            reference = new WeakReference<>(activity);
            // Audio is kept in a meditation_audios folder inside the app's private files
            // directory, created on first use.
            cacheDir = new File(activity.getFilesDir(), "meditation_audios");
            if (!cacheDir.exists()) {
                boolean pathCreated = cacheDir.mkdirs();
                Log.e(TAG, "Creating " + cacheDir.getAbsolutePath() + "\nDir Creation Status : " + pathCreated);
            }
            Log.e(TAG, "Dir Initialized : " + cacheDir.getAbsolutePath());
        }

        private void cancelDownload() {
            downloadEnabled = false;
        }

        @Override
        protected Meditation doInBackground(Meditation... items) {
            Meditation item = items[0];

            final File file = new File(cacheDir, item.getAudioFilename());
            // Bytes go to a randomly named temp file first, so a partial download never sits under
            // the final audio name.
            final File tempFile = new File(cacheDir, UUID.randomUUID().toString());
            String tempFilePath = tempFile.getAbsolutePath();
            String destFilePath = file.getAbsolutePath();


            final long startTime = System.currentTimeMillis();
            RemoteLogger.logEvent(RemoteLogger.DOWNLOAD_STARTED, "");
            try {
                final URL url = new URL(item.getAudioHttpUrl());
                final URLConnection conection = url.openConnection();
                conection.connect();
                // getting file length
                int lenghtOfFile = conection.getContentLength();
                // input stream to read file - with 128k buffer
                final InputStream input = new BufferedInputStream(url.openStream(), 128 * 1024);

                // Output stream to write file
                final OutputStream output = new FileOutputStream(tempFilePath);


                byte data[] = new byte[256 * 1024];

                // A long, so total * 100 stays exact for files larger than about 21 MB, where an
                // int would overflow.
                long total = 0;

                int count;
                // Percent example: a reported length of 1,000,000 bytes with 256,000 read gives
                // (256000 * 100) / 1000000 = 25; when the server gives no length (-1), no progress
                // is published.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called, when the server gave a length
                    if (lenghtOfFile > 0)
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    // writing data to file
                    output.write(data, 0, count);

                    // The check follows the write, so the chunk just read is still written before
                    // the loop stops.
                    if (!downloadEnabled) {
                        // stop as soon as the download is canceled
                        break;
                    }
                }
                output.flush();
                // closing streams
                output.close();
                input.close();

                // Only a download that was not canceled is renamed to its final name and recorded
                // in the database; a canceled one's temp file is removed.
                if (downloadEnabled) {
                    // rename file here
                    tempFile.renameTo(file);
                    MeditationDatabase.onAudioDownloadCompleted(item.getUid(), destFilePath);
                } else {
                    tempFile.delete();
                }

                final long endTime = System.currentTimeMillis();

                // Elapsed whole seconds, sorted into buckets: for example, 12 s logs the
                // under-15-seconds value, and 180 s or more logs no completion event.
                long diff = (endTime - startTime) / 1000;

                if (diff < 5) {
                    RemoteLogger.logEvent(RemoteLogger.DOWNLOAD_COMPLETED, RemoteLogger.PARAM_TIME_INTERVAL_LESS_THAN_5_SECONDS);
                } else if (diff < 10) {
                    RemoteLogger.logEvent(RemoteLogger.DOWNLOAD_COMPLETED, RemoteLogger.PARAM_TIME_INTERVAL_LESS_THAN_10_SECONDS);

                } else if (diff < 15) {
                    RemoteLogger.logEvent(RemoteLogger.DOWNLOAD_COMPLETED, RemoteLogger.PARAM_TIME_INTERVAL_LESS_THAN_15_SECONDS);

                } else if (diff < 60) {
                    RemoteLogger.logEvent(RemoteLogger.DOWNLOAD_COMPLETED, RemoteLogger.PARAM_TIME_INTERVAL_LESS_THAN_1_MINUTE);

                } else if (diff < 180) {
                    RemoteLogger.logEvent(RemoteLogger.DOWNLOAD_COMPLETED, RemoteLogger.PARAM_TIME_INTERVAL_LESS_THAN_3_MINUTE);
                }

            } catch (Exception e) {
                Log.e(TAG, "Download Error : " + e.getMessage());
                // Falls back to toString when the exception has no message, so the failure text is
                // never null.
                lastErrorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
                // the partial temp file is not kept
                tempFile.delete();
            }
            // The item is returned on failure too; onPostExecute tells the cases apart by
            // lastErrorMessage.
            return item;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MeditationActivity activity = reference.get();
            if (activity != null && !activity.isFinishing()) {
                activity.downloadInfoView.setVisibility(View.VISIBLE);
                activity.controller.hidePlayControlWidgets();
                activity.progressView.setVisibility(View.VISIBLE);
                // The bar shows 30 until the first progress update replaces it.
                activity.progressView.setProgress(30);
                activity.progressView.setColorOne("#0caade");
                activity.progressView.setColorTwo("#75DDFF");
            }

        }

        /**
         * Returns the fallback d when the string is not a valid integer.
         */
        private int parseInt(String s, int d) {
            try {
                return Integer.parseInt(s);
            } catch (Exception e) {
                return d;
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            int val = parseInt(progress[0], 0);
            MeditationActivity activity = reference.get();
            // Progress is not drawn while the controller reports playback.
            if (activity != null && !activity.isFinishing() && !activity.controller.isPlaying()) {
                activity.progressView.setProgress(val);
            }

        }

        @SuppressLint("WrongConstant")
        @Override
        protected void onPostExecute(Meditation item) {
            super.onPostExecute(item);
            MeditationActivity activity = reference.get();
            if (activity != null && !activity.isFinishing()) {
                // On error the activity is closed, and the early return skips clearing the
                // downloader field.
                if (lastErrorMessage != null) {
                    Toast.makeText(activity, "Download Unsuccessful : " + lastErrorMessage, Toast.LENGTH_SHORT).show();
                    RemoteLogger.logEvent(RemoteLogger.DOWNLOAD_ERROR, lastErrorMessage);
                    activity.finish();
                    return;
                }
                activity.progressView.setVisibility(View.GONE);
                activity.controller.showPlayControlWidgets();
                activity.downloadInfoView.setVisibility(View.GONE);

                // After a cancel, the file under the final name is deleted as well; doInBackground
                // has already removed the temp file and skipped the rename.
                if (!downloadEnabled) {
                    Toast.makeText(activity, "Download Canceled", Toast.LENGTH_SHORT).show();
                    File file = new File(cacheDir, item.getAudioFilename());
                    file.delete();
                } else {
                    // A finished download plays at once only if nothing is playing and the
                    // activity is in the foreground; otherwise a completion notification is
                    // posted.
                    if (!activity.controller.isPlaying() && activity.isActivityShowing()) {
                        activity.controller.play(item);
                        activity.offlineRemoveMenuItem.setVisible(true);
                    } else {
                        DownloadCompleteNotification.notify(activity, item.getTitle());
                    }
                }

                // Once cleared, back and share no longer treat a download as running.
                activity.downloader = null;
            }

        }
    }


    void initGraphics() {
        particleView = findViewById(R.id.particle_view);
        // Waits for a layout pass so the particle view has its size before init; the listener
        // removes itself, so the setup runs once.
        particleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                particleView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                particleView.init(MeditationActivity.this);
                Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.qm_med_circle_blur_x64);
                particleView.setCircleBmp(bmp);
            }
        });

    }
}
