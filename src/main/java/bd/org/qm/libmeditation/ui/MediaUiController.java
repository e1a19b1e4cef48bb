/*
 * Binds four widgets from a layout to the app's playback service. Each action is an intent
 * carrying KEY_ACTION and KEY_DATA and is sent by requestServiceAction, which also sets
 * serviceLaunched so that later resumes ask for UI state. Whether audio is playing is read from
 * the shared MeditationPlayer instance at each decision rather than stored here; only the current
 * meditation is kept. onActivityResume, onActivityDestroy and onActivityFinish are the hooks for
 * the owning screen's lifecycle.
 */
package bd.org.qm.libmeditation.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import bd.org.qm.gui.AppCompatUtils;
import bd.org.qm.libmeditation.R;
import bd.org.qm.libmeditation.db.MeditationDatabase;
import bd.org.qm.libmeditation.etc.RemoteLogger;
import bd.org.qm.libmeditation.models.Meditation;
import bd.quantum.meditation.models.Events;
import bd.quantum.meditation.services.MeditationPlayer;
import bd.quantum.meditation.services.PlayServiceLite;

/**
 * The library's player widgets, driving the app's PlayServiceLite: every user action goes to the
 * service as an intent, and the widgets change only when PlayEvents arrive through
 * handleMediaActionEvent. Plays the meditation's downloaded file and records each play.
 */
public class MediaUiController {

    private static final String TAG = "MediaUiController";

    final Context context;

    final TextView textViewTimeElapsed;
    final TextView textViewTimeRemaining;
    final SeekBar seekBarPositionController;
    final Button playButton;

    private final Drawable drawablePlay;
    private final Drawable drawablePause;
    /**
     * Becomes true with the first intent sent, including the UI request from buildWith.
     * onActivityResume asks for UI state only after that.
     */
    boolean serviceLaunched = false;
    /**
     * Set by play, or by buildWith from the player's audio path; it is null when neither has run.
     */
    private Meditation currentMeditation;

    /**
     * When the player already holds media, the service is asked to resend UI state and the
     * meditation is found again from the file being played.
     */
    public static MediaUiController buildWith(View baseLayout) {
        MediaUiController mc = new MediaUiController(baseLayout);
        // When either check is true the player already has media. The new widgets start at zero,
        // so they ask the service to resend its state.
        if (MeditationPlayer.getInstance().isPlaying()
                || MeditationPlayer.getInstance().hasMediaPlayerReady()) {
            mc.requestServiceForUI();
            // The player exposes only its media URI, so the meditation is found by mapping the
            // URI's path back to a uid.
            mc.currentMeditation = MeditationDatabase.getMeditation(
                    MeditationDatabase.getMeditationUidByAudioPath(
                            MeditationPlayer.getInstance().getMediaUri().getPath()));
        }
        return mc;
    }

    private MediaUiController(View baseLayout) {
        this.context = baseLayout.getContext();

        textViewTimeElapsed = baseLayout.findViewById(R.id.text_time_elapsed);
        textViewTimeRemaining = baseLayout.findViewById(R.id.text_time_remaining);
        seekBarPositionController = baseLayout.findViewById(R.id.seekBar);
        playButton = baseLayout.findViewById(R.id.button_play);

        seekBarPositionController.setProgress(0);
        seekBarPositionController.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Progress is in the units of the max that the last EVENT_ON_LOOP set, and it is sent
            // as a decimal string in KEY_DATA.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // One seek request per drag gesture.
                requestServiceAction(PlayServiceLite.ACTION_SET_POSITION, String.valueOf(seekBar.getProgress()));
            }
        });
        playButton.setOnClickListener(this::onActionPlayButton);

        // Both icons are loaded once here, and play-state events swap them on the button.
        drawablePlay = ContextCompat.getDrawable(context, R.drawable.play_button_drawable);
        drawablePause = ContextCompat.getDrawable(context, R.drawable.pause_button_drawable);
    }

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

    public Meditation getCurrentMeditation() {
        return currentMeditation;
    }

    /**
     * Stops playback and the service unconditionally; onActivityDestroy stops the service only
     * while playing.
     */
    public void onActivityFinish() {
        MeditationPlayer.getInstance().stopAndRelease();
        context.stopService(new Intent(context, PlayServiceLite.class));
    }

    public void onActivityResume() {
        if (serviceLaunched) {
            requestServiceForUI();
        }
    }

    public void onActivityDestroy() {
        if (MeditationPlayer.getInstance().isPlaying()) {
            context.stopService(new Intent(context, PlayServiceLite.class));
        }
    }

    private void onActionPlayButton(View v) {
        // The choice follows the player's state at the moment of the click, not the icon on
        // screen.
        if (MeditationPlayer.getInstance().isPlaying()) {
            requestServiceAction(PlayServiceLite.ACTION_PAUSE, null);
            RemoteLogger.logEvent(RemoteLogger.PLAY_BUTTON_CLICK, RemoteLogger.PARAM_WAS_PLAYING);
        } else {
            requestServiceAction(PlayServiceLite.ACTION_PLAY, null);
            RemoteLogger.logEvent(RemoteLogger.PLAY_BUTTON_CLICK, RemoteLogger.PARAM_WAS_PAUSED);
        }
    }

    public void handleMediaActionEvent(Events.PlayEvent playEvent) {
        switch (playEvent.event) {
            // Max is set before progress because SeekBar clamps progress to its current max. With
            // an old max of 100 and a new max of 600, setting 300 first would leave the bar at
            // 100.
            case Events.PlayEvent.EVENT_ON_LOOP:
                textViewTimeElapsed.setText(playEvent.startTime);
                textViewTimeRemaining.setText(playEvent.endTime);
                seekBarPositionController.setMax(playEvent.getMaxProgress());
                seekBarPositionController.setProgress(playEvent.getCurrentProgress());
                break;
            // Paused and stopped both show the play icon. Event types not listed here leave the
            // widgets unchanged.
            case Events.PlayEvent.EVENT_PAUSED:
            case Events.PlayEvent.EVENT_STOPPED:
                AppCompatUtils.setButtonBackground(playButton, drawablePlay);
                break;
            case Events.PlayEvent.EVENT_PLAYING_STARTED:
                AppCompatUtils.setButtonBackground(playButton, drawablePause);
                break;
        }
    }

    /**
     * Releases what is playing, sets the meditation's downloaded file and plays it; the service
     * gets these intents in that order. Each call adds a play record.
     */
    public void play(Meditation meditation) {
        // Release is requested only while playing, so a paused or stopped player gets no release
        // intent before the new URI.
        if (MeditationPlayer.getInstance().isPlaying()) {
            requestServiceAction(PlayServiceLite.ACTION_STOP_AND_RELEASE, null);
        }
        // The data is the cached audio path for the uid, looked up at the time of the call.
        requestServiceAction(PlayServiceLite.ACTION_SET_URI, MeditationDatabase.getCachedAudioPath(meditation.getUid()));
        requestServiceAction(PlayServiceLite.ACTION_PLAY, null);
        // currentMeditation and the history record are set when the intents are sent, before any
        // event confirms that playback started.
        currentMeditation = meditation;
        MeditationDatabase.insertHistory(meditation);
        RemoteLogger.logEvent(RemoteLogger.MEDITATION_START_PLAY, meditation.getTitle());
    }

    private void requestServiceForUI() {
        requestServiceAction(PlayServiceLite.ACTION_REQUEST_UI, null);
    }

    private void requestServiceAction(String action, String data) {
        Intent intent = new Intent(context, PlayServiceLite.class);
        intent.putExtra(PlayServiceLite.KEY_ACTION, action);
        // data is null for actions that carry none.
        intent.putExtra(PlayServiceLite.KEY_DATA, data);
        // From Android O a service has to be started as a foreground service, and it must then
        // call startForeground promptly. Older versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        serviceLaunched = true;
    }
}
