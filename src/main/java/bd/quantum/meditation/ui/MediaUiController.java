/*
 * Connects one playback screen to the player service. Each user action (play, pause, seek,
 * choosing a meditation) becomes an intent that starts PlayServiceLite with an action and optional
 * data. The service's replies come back as PlayEvent objects passed to handleMediaActionEvent.
 * Loop events drive the time labels, the seek bar and a 70% progress flag, while pause and stop
 * events swap the button icon and may write one history row per play. The flags is70Percent,
 * insertedInDb and currentMeditation together decide that write, and play resets them. The
 * onActivity methods let a host ask the service for UI state again on resume and stop it on finish
 * or destroy.
 */
package bd.quantum.meditation.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import bd.quantum.meditation.R;
import bd.quantum.meditation.db.HistoryDatabase;
import bd.quantum.meditation.db.Lite;
import bd.quantum.meditation.db.MeditationDatabase;
import bd.quantum.meditation.models.Events;
import bd.quantum.meditation.models.Meditation;
import bd.quantum.meditation.services.MeditationPlayer;
import bd.quantum.meditation.services.PlayServiceLite;
import bd.org.qm.gui.AppCompatUtils;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.Task;

import org.greenrobot.eventbus.EventBus;
import org.galrerio.commons.PrefBus;

public class MediaUiController {

    private static final String TAG = "MediaUiController";

    final Context context;

    /**
     * The four widgets are looked up by id inside this layout, so it must contain
     * text_time_elapsed, text_time_remaining, seekBar and button_play.
     */
    final View baseLayout;
    final TextView textViewTimeElapsed;
    final TextView textViewTimeRemaining;
    final SeekBar seekBarPositionController;
    final Button playButton;

    private Drawable drawablePlay;
    private Drawable drawablePause;
    /**
     * Recomputed on every loop tick from the current progress, so seeking back below the mark
     * clears it again; it is read only when playback pauses or stops.
     */
    boolean is70Percent = false;
    /**
     * Stops performStatTasks from writing a second history row for the same play; only play clears
     * it.
     */
    boolean insertedInDb = false;
    /**
     * Becomes true after the first service request and never goes back; it makes onActivityResume
     * ask the service for UI state.
     */
    boolean serviceLaunched = false;
    /**
     * Null until play or buildWith supplies one; while null, performStatTasks skips the history
     * write.
     */
    private Meditation currentMeditation;

    //region static
    public static MediaUiController buildWith(View baseLayout) {
        // When the player already has media, this asks the service to resend UI state and recovers
        // the meditation by mapping the media path to a stored meditation id, so a reopened screen
        // picks up the running session; otherwise the controller starts empty.
        MediaUiController mc = new MediaUiController(baseLayout);

        if (MeditationPlayer.getInstance().isPlaying()
                || MeditationPlayer.getInstance().hasMediaPlayerReady())
        {
            mc.requestServiceForUI();

            mc.currentMeditation = MeditationDatabase.getInstance().getMeditation(
                    MeditationDatabase.getInstance().getMeditationIdByLocalLocation(
                            MeditationPlayer.getInstance().getMediaUri().getPath()
                    )
            );
        }
        return mc;
    }
    //endregion

    //region Constructor
    private MediaUiController(View baseLayout) {
        this.context = baseLayout.getContext();
        this.baseLayout = baseLayout;

        textViewTimeElapsed = baseLayout.findViewById(R.id.text_time_elapsed);
        textViewTimeRemaining = baseLayout.findViewById(R.id.text_time_remaining);
        seekBarPositionController = baseLayout.findViewById(R.id.seekBar);
        playButton = baseLayout.findViewById(R.id.button_play);

        // Starts at zero until the first loop event sets the real maximum and progress.
        seekBarPositionController.setProgress(0);
        seekBarPositionController.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // DO NOTHING.
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // DO NOTHING.
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The seek is sent only when the finger lifts, so dragging does not send a
                        // stream of position intents.
                        seekMediaToPosition(seekBar.getProgress());
                    }
                });
        playButton.setOnClickListener(this::onActionPlayButton);

        // These two drawables are swapped onto the play button as the service reports pause, stop
        // or start.
        drawablePlay=ContextCompat.getDrawable(context,R.drawable.play_button_drawable);
        drawablePause=ContextCompat.getDrawable(context,R.drawable.pause_button_drawable);

    }
    //endregion

    //region public-methods
    public void hidePlayControlWidgets() {
        seekBarPositionController.setVisibility(View.GONE);
        textViewTimeElapsed.setVisibility(View.GONE);
        textViewTimeRemaining.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
    }

    public void showPlayControlWidgets() {
        seekBarPositionController.setVisibility(View.VISIBLE);
        textViewTimeElapsed.setVisibility(View.VISIBLE);
        textViewTimeRemaining.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
    }

    public boolean isPlaying() {
        return MeditationPlayer.getInstance().isPlaying();
    }

    public void onActivityFinish() {
        // Releases the player directly first, then stops the service.
        MeditationPlayer.getInstance().stopAndRelease();
        context.stopService(getPlayServiceIntent());
    }

    public void onActivityResume() {
        if (serviceLaunched) {
            requestServiceForUI();
        }
    }

    public Meditation getCurrentMeditation() {
        return currentMeditation;
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
        // Unlike onActivityFinish, this leaves a paused or idle player alone and stops the service
        // only while audio is playing.
        if (MeditationPlayer.getInstance().isPlaying()) {
            context.stopService(getPlayServiceIntent());
        }
    }

    public void onActionPlayButton(View v) {

        // The choice uses the player's state at the moment of the tap; the icon changes later,
        // when the service reports the pause or start event.
        if (MeditationPlayer.getInstance().isPlaying()) {
            requestServiceToPause();
            Lite.logEvent(Lite.PLAY_BUTTON_CLICK, Lite.PARAM_WAS_PLAYING);
        } else {
            requestServiceToPlay();
            Lite.logEvent(Lite.PLAY_BUTTON_CLICK, Lite.PARAM_WAS_PAUSED);
        }

    }

    public void handleMediaActionEvent(Events.PlayEvent playEvent) {
        // Event codes other than these four are ignored.
        switch (playEvent.event) {
            case Events.PlayEvent.EVENT_ON_LOOP:
                onLoop(playEvent);
                break;
            case Events.PlayEvent.EVENT_PAUSED:
                mediaPaused();
                break;
            case Events.PlayEvent.EVENT_PLAYING_STARTED:
                mediaPlayingStarted();
                break;
            case Events.PlayEvent.EVENT_STOPPED:
                onMediaStop();
                break;
        }
    }

    public void play(Meditation meditation) {
        // A playing session is stopped and released first, then the new path and the play request
        // are sent, so the service receives the three intents queued in that order.
        if (MeditationPlayer.getInstance().isPlaying()) {
            requestServiceToPauseAndRelease();
        }
        setMediaUri(meditation.getLocalFileAbsPath());
        requestServiceToPlay();
        currentMeditation = meditation;
        // Both flags start fresh so the new meditation must reach its own 70% mark before it
        // counts.
        is70Percent = false;
        insertedInDb = false;
        Lite.logEvent(Lite.MEDITATION_START_PLAY, currentMeditation.getTitle());
    }

    //endregion

    //region private-event-methods
    private void onMediaStop() {
        // A stop is handled exactly like a pause, so it too can record history and start the
        // review prompt.
        mediaPaused();
    }

    private void onLoop(Events.PlayEvent playEvent) {

        textViewTimeElapsed.setText(playEvent.startTime);
        textViewTimeRemaining.setText(playEvent.endTime);
        // Max is set before progress because SeekBar clamps progress to the current max, and an
        // older, smaller max would cut the value.
        seekBarPositionController.setMax(playEvent.getMaxProgress());
        seekBarPositionController.setProgress(playEvent.getCurrentProgress());

        // Integer math: with max 1000 the mark is 700, so progress 700 gives false and 701 gives
        // true; with max 15 the mark is 1050/100 = 10, so 11 is enough.
        is70Percent = ((playEvent.getMaxProgress() * 70) / 100) < playEvent.getCurrentProgress();

    }

    private void mediaPaused() {
        AppCompatUtils.setButtonBackground(playButton,drawablePlay);
        // History is checked on every pause, before the one-time review prompt.
        performStatTasks();

        // The review flow is tried only while this key has no value; the key is stored before the
        // request, so later pauses skip it whether or not the dialog ever appears.
        if(PrefBus.getValue("paused-at-leased-one-time")==null) {

            PrefBus.updateValue("paused-at-leased-one-time","true");

            if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP)
            {
                // The review dialog needs an Activity, so a controller built from any other
                // context never shows it.
                if(context instanceof Activity) {
                    ReviewManager manager = ReviewManagerFactory.create(context);
                    Task<ReviewInfo> request = manager.requestReviewFlow();
                    request.addOnCompleteListener(task -> {
                        // When the ReviewInfo request fails, nothing is shown or logged.
                        if (task.isSuccessful()) {
                            // We got the ReviewInfo object
                            ReviewInfo reviewInfo = task.getResult();
                            Task<Void> flow = manager.launchReviewFlow((Activity) context, reviewInfo);
                            flow.addOnCompleteListener(task1 -> {
                                // The flow has finished. The API does not indicate whether the user
                                // reviewed or not, or even whether the review dialog was shown. Thus, no
                                // matter the result, we continue our app flow.
                                Lite.logEvent(Lite.REVIEW_TASK_COMPLETED, "");
                                Log.e(TAG,Lite.REVIEW_TASK_COMPLETED);
                            });
                        }
                    });
                }
            }
        }
    }

    private void mediaPlayingStarted() {
        AppCompatUtils.setButtonBackground(playButton,drawablePause);
    }
    //endregion

    //region request-service-functions
    private void requestServiceToPlay() {
        requestServiceAction(PlayServiceLite.ACTION_PLAY, null);
    }

    private void requestServiceToPause() {
        requestServiceAction(PlayServiceLite.ACTION_PAUSE, null);
    }

    private void requestServiceToPauseAndRelease() {
        requestServiceAction(PlayServiceLite.ACTION_STOP_AND_RELEASE, null);
    }

    /**
     * Callers pass an absolute local file path, which travels as the ACTION_SET_URI data.
     */
    private void setMediaUri(String uri) {
        requestServiceAction(PlayServiceLite.ACTION_SET_URI, uri);
    }

    private void requestServiceToStopAndExit() {
        Log.e(TAG, "Requesting service to Stop and Exit");
        requestServiceAction(PlayServiceLite.ACTION_STOP_AND_EXIT, null);
    }

    private void requestServiceForUI() {
        requestServiceAction(PlayServiceLite.ACTION_REQUEST_UI, null);
    }

    private void seekMediaToPosition(int position) {
        // The position travels as a string, in the seek bar's own units taken from getMaxProgress.
        requestServiceAction(PlayServiceLite.ACTION_SET_POSITION, String.valueOf(position));
    }
    //endregion

    //region private-methods
    private Intent getPlayServiceIntent() {
        // Each call builds a new explicit intent for the same service class, which is why
        // stopService with it reaches the running service.
        return new Intent(context, PlayServiceLite.class);
    }

    private void requestServiceAction(String action, String data) {
        Intent intent = getPlayServiceIntent();
        intent.putExtra(PlayServiceLite.KEY_ACTION, action);
        intent.putExtra(PlayServiceLite.KEY_DATA, data);

        // From Android O a started service must be launched with startForegroundService, and the
        // service then has to call startForeground within the platform's time limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }

        // Set even for plain UI queries such as ACTION_REQUEST_UI.
        serviceLaunched = true;
    }

    private void performStatTasks() {
        Log.e(TAG, "Performing Stat Tasks");

        // These three checks only log which condition blocks the write below; they change no
        // state.
        if (insertedInDb) {
            Log.d("Media Paused", "Data was already inserted");
        }

        if (!is70Percent) {
            Log.d("Media Paused", "70% not covered!");
        }

        if (currentMeditation == null) {
            Log.d("Media Paused", "Something is wrong with the Meditation Object");
        }

        // A history row is written at most once per play, because only play() resets
        // insertedInDb. It also needs the 70% mark and a known meditation. MainActivity listens
        // for the posted event to refresh its list.
        if (!insertedInDb && is70Percent && currentMeditation != null) {
            HistoryDatabase.getInstance().insertHistory(currentMeditation.getTitle());
            // Marked straight after the insert so a later pause or stop in the same play cannot
            // add a duplicate row.
            insertedInDb = true;
            MeditationDatabase.getInstance().updateLastPlayedTime(currentMeditation);
            EventBus.getDefault().post(new Events.DataSetChangedEvent(Events.DataSetChangedEvent.EVENT_MEDITATION_LIST_DATA_SET_CHANGED));
            Lite.logEvent(Lite.MEDITATION_COMPLETE,currentMeditation.getTitle());
        }
    }
    //endregion

}
