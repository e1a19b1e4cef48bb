/*
 * Runs as a started, unbound service that drives the shared DeMediaPlayer singleton and shows its
 * state in a media-style notification. onCreate builds a MediaSessionCompat. onStartCommand takes
 * an action from the KEY_ACTION extra, or else from the intent's own action, plus an optional
 * KEY_DATA string, and passes both to interpretAction. Most actions change the player and then
 * call broadcastUiStatus, which posts a playing or paused event on the default EventBus and
 * rebuilds the notification. The stop actions release the player, cancel the notification and stop
 * the service. The notification's buttons are PendingIntents that start this same service, so each
 * tap comes back through onStartCommand.
 */
package bd.org.qm.gui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import org.greenrobot.eventbus.EventBus;

public class PlayServiceLite extends Service {
    /**
     * Fired as a broadcast by the notification's delete intent, built in updateNotification; it is
     * not delivered to this service.
     */
    public static final String ACTION_CLOSE = "bd.org.qm.lib.gui.action_close";
    public static final String ACTION_PLAY = "bd.org.qm.lib.gui.action_play";
    public static final String ACTION_PAUSE = "bd.org.qm.lib.gui.action_pause";
    public static final String ACTION_SET_POSITION = "bd.org.qm.lib.gui.action_set_position";
    public static final String ACTION_PLAY_NEXT = "bd.org.qm.lib.gui.action_play_next";
    public static final String ACTION_PLAY_PREVIOUS = "bd.org.qm.lib.gui.action_play_previous";

    public static final String ACTION_TOGGLE_PLAY_STATE = "bd.org.qm.lib.gui.action_toggle_play_state";
    public static final String ACTION_REQUEST_UI = "bd.org.qm.lib.gui.action_request_ui";

    /**
     * Expects KEY_DATA to hold a decimal playlist index; a null or non-numeric value makes
     * Integer.parseInt throw, and onStartCommand catches and prints that exception.
     */
    public static final String ACTION_SET_PLAYLIST_POSITION = "bd.org.qm.lib.gui.set_play_list_position";
    private static final String TAG = "PlayServiceLite";
    public static final String ACTION_STOP_AND_RELEASE = "bd.org.qm.lib.gui_action_stop_and_release";
    public static final String ACTION_NOTIFICATION_CLEAR = "bd.org.qm.lib.gui.action_clear";
    public static final String ACTION_STOP_AND_EXIT = "bd.org.qm.lib.gui.action_stop_and_exit";
    /**
     * The Constant PLAY_NOTIFICATION_ID.
     */
    private static final int PLAY_NOTIFICATION_ID = 9808;
    /**
     * Media session to support playback through a variety of different sources
     */
    private MediaSessionCompat mediaSession;

    /**
     * Initialize the Media Session
     * Call this once during establishment of the service (onCreate())
     */
    private void setupMediaSession() {
        // The media-button intent names MediaButtonIntentReceiver explicitly, so hardware button
        // broadcasts go to that receiver only.
        ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonIntentReceiver.class);
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mediaButtonReceiver);
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, mediaButtonIntent, 0);

        // Create the new MediaSession
        mediaSession = new MediaSessionCompat(this, getResources().getString(R.string.app_name), mediaButtonReceiver, mediaPendingIntent);

        // Tell the MediaSession what methods we support
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            // Session transport controls go straight to the player singleton; this path does not
            // call broadcastUiStatus, so the notification and EventBus listeners are not
            // refreshed.
            @Override
            public void onPlay() {
                Log.d(TAG, "Handling onPlay() In MediaSession Callback");
                DeMediaPlayer.getInstance().play();
            }

            @Override
            public void onPause() {
                Log.d(TAG, "Handling onPause() In MediaSession Callback");
                DeMediaPlayer.getInstance().pause();
            }

            @Override
            public void onSkipToNext() {
                Log.d(TAG, "Handling onSkipToNext() In MediaSession Callback");
            }

            @Override
            public void onSkipToPrevious() {
                Log.d(TAG, "Handling onSkipToPrevious() In MediaSession Callback");
            }

            @Override
            public void onStop() {
                Log.d(TAG, "Handling onStop() In MediaSession Callback");
            }

            @Override
            public void onSeekTo(long pos) {
                Log.d(TAG, "Handling onSeekTo() In MediaSession Callback");
                // The long position is narrowed to int, so values above Integer.MAX_VALUE wrap to
                // a wrong position.
                DeMediaPlayer.getInstance().seekTo((int) pos);
            }

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                // The boolean from MediaButtonIntentReceiver.handleIntent tells the session
                // whether the button event was consumed.
                return MediaButtonIntentReceiver.handleIntent(PlayServiceLite.this, mediaButtonEvent);
            }
        });

        mediaSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
        );

        // Registers the same pending intent used in the constructor, so button presses keep
        // reaching the receiver.
        mediaSession.setMediaButtonReceiver(mediaPendingIntent);
    }

    /**
     * updateNotification uses this to give MediaStyle the session token; it is null until onCreate
     * has run.
     */
    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    /**
     * Matches the action string exactly; an unknown action falls through the switch and has no
     * effect. The caller guarantees a non-empty action, while extraData may be null.
     */
    private void interpretAction(String action, String extraData) {
        Log.e(TAG, action + " : " + extraData);
        DeMediaPlayer mediaPlayer = DeMediaPlayer.getInstance();
        switch (action) {
            // A cleared notification is handled like an explicit stop: the player is released, the
            // notification removed and the service stops.
            case ACTION_NOTIFICATION_CLEAR:
            case ACTION_STOP_AND_RELEASE:
                mediaPlayer.stopAndRelease();
                clearNotification();
                stopSelf();
                break;

            case ACTION_PLAY:
                mediaPlayer.play();
                broadcastUiStatus(true);
                break;

            case ACTION_PAUSE:
                mediaPlayer.pause();
                broadcastUiStatus(true);
                break;

            case ACTION_TOGGLE_PLAY_STATE:
                DeMediaPlayer.getInstance().togglePlayState();
                broadcastUiStatus(true);
                break;

            case ACTION_SET_POSITION:
                // Passes the raw KEY_DATA string to the player's String overload of seekTo, with
                // no parsing here.
                mediaPlayer.seekTo(extraData);
                break;

            case ACTION_PLAY_NEXT:
                DeMediaPlayer.getInstance().next();
                broadcastUiStatus(true);
                break;

            case ACTION_PLAY_PREVIOUS:
                DeMediaPlayer.getInstance().previous();
                broadcastUiStatus(true);
                break;

            case ACTION_STOP_AND_EXIT:
                stopAndExit();
                break;

            case ACTION_REQUEST_UI:
                broadcastUiStatus(true);
                break;

            case ACTION_SET_PLAYLIST_POSITION:
                int position = Integer.parseInt(extraData);
                // The current track is stopped and released before the index changes. Nothing
                // starts playback and no UI status is broadcast here, so a separate play action
                // must follow.
                DeMediaPlayer.getInstance().stopAndRelease();
                DeMediaPlayer.getInstance().setCurrentPositionInPlaylist(position);
                break;
        }
    }

    /**
     * Unlike ACTION_STOP_AND_RELEASE, this drops the player singleton itself through
     * releaseInstance rather than only stopping it.
     */
    private void stopAndExit() {
        DeMediaPlayer.releaseInstance();
        clearNotification();
        stopSelf();
    }

    /**
     * Listeners get "_event_playing_started" or "_event_paused", based on isPlaying at the moment
     * of the call. Errors while building the notification are caught, so the event is still posted
     * and the action still completes.
     */
    private void broadcastUiStatus(boolean updateNotification) {
        // Broadcast UI status
        if (DeMediaPlayer.getInstance().isPlaying()) {
            EventBus.getDefault().post(new GuiLibEvents.PlayEvent("_event_playing_started"));
        } else {
            EventBus.getDefault().post(new GuiLibEvents.PlayEvent("_event_paused"));
        }

        if (updateNotification) {
            try {
                updateNotification();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            clearNotification();
        }
    }

    /**
     * Cancels by the id from MediaConfig, which is the same id that updateNotification passes to
     * notify and startForeground.
     */
    private void clearNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(MediaConfigManager.getConfig().getNotificationId());
    }

    /**
     * Rebuilds the whole notification on every call from current player state and MediaConfig.
     */
    private void updateNotification() {

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        //Getting song details
        AudioInfo currentAudioObject = DeMediaPlayer.getInstance().getCurrentAudio();
        MediaConfig mediaConfig = MediaConfigManager.getConfig();

        // Java evaluates the operands left to right, so the index is incremented as a number
        // before concatenation. A zero-based index 0 in a 5-item list gives "1/5".
        String nowPlaying = DeMediaPlayer.getInstance().getCurrentPositionInPlaylist() + 1 +
                "/" + DeMediaPlayer.getInstance().getPlaylistLength();
        // Content intent is the intent which will be opened when clicked on notification
        Intent intent = new Intent(this, mediaConfig.getContentIntentClass());
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

        RemoteViews smallViews = new RemoteViews(getPackageName(), R.layout.default_player_notification);
        //Showing SMALL playback controller
        int playBtnResId;
        // The same icon is used in the custom layout and for the Play/Pause action below.
        if (DeMediaPlayer.getInstance().isPlaying()) {
            playBtnResId = R.drawable.ic_baseline_pause_24;
        } else {
            playBtnResId = R.drawable.ic_baseline_play_arrow_24;
        }
        smallViews.setImageViewResource(R.id.imageButton_playControl, playBtnResId);

        smallViews.setTextViewText(R.id.textView_text, currentAudioObject.getTitle());
        // The button sends the opposite of the current state: while playing it sends ACTION_PAUSE,
        // and otherwise ACTION_PLAY.
        String playOrPauseStr = DeMediaPlayer.getInstance().isPlaying() ? ACTION_PAUSE : ACTION_PLAY;

        //        Dismiss Notification
        Intent closeIntent = new Intent(ACTION_CLOSE);
        closeIntent.setAction(ACTION_CLOSE);
        PendingIntent closeIntentPI = PendingIntent.getBroadcast(this, 3, closeIntent, 0);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, mediaConfig.getPlayerNotificationChannelId());

        //Notification Elements
        notificationBuilder.setContent(smallViews);
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setDeleteIntent(closeIntentPI);
        notificationBuilder.setSmallIcon(R.drawable.ic_baseline_play_arrow_24);
        // The notification is ongoing only while playing, so the user can swipe it away only when
        // paused, which fires closeIntentPI.
        notificationBuilder.setOngoing(DeMediaPlayer.getInstance().isPlaying());

        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), mediaConfig.getLargeIconResForNotification()));
        notificationBuilder.setContentTitle(nowPlaying);
        notificationBuilder.setContentText(currentAudioObject.getTitle());
        notificationBuilder.setContentInfo(mediaConfig.getContentInfoForNotification());


//        Adding actions to notification
        NotificationCompat.Action actionPlayPause = new NotificationCompat.Action(playBtnResId, "Play/Pause", getPlaybackAction(playOrPauseStr));
        NotificationCompat.Action actionPrevious = new NotificationCompat.Action(R.drawable.ic_baseline_skip_previous_24, "Previous", getPlaybackAction(ACTION_PLAY_PREVIOUS));
        NotificationCompat.Action actionNext = new NotificationCompat.Action(R.drawable.ic_baseline_skip_next_24, "Next", getPlaybackAction(ACTION_PLAY_NEXT));
        NotificationCompat.Action actionStop = new NotificationCompat.Action(R.drawable.ic_baseline_stop_24, "Stop", getPlaybackAction(ACTION_STOP_AND_RELEASE));
        // The order of the addAction calls sets the action indices: previous 0, play/pause 1, next
        // 2, stop 3. setShowActionsInCompactView(0, 1, 2) below therefore leaves Stop out of the
        // compact view.
        notificationBuilder.addAction(actionPrevious);
        notificationBuilder.addAction(actionPlayPause);
        notificationBuilder.addAction(actionNext);
        notificationBuilder.addAction(actionStop);

//        Style
        notificationBuilder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                                .setMediaSession(getMediaSession().getSessionToken())
                                .setShowActionsInCompactView(0, 1, 2)
                )
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // On API 26 and below, the accent color is set to fully transparent.
        if (Build.VERSION.SDK_INT <= 26) {
            notificationBuilder.setColor(0x00000000);
        }

        Notification notification = notificationBuilder.build();

        // Creating a channel that already exists does not change its importance, so it is safe to
        // run this on every update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel notificationChannel = new NotificationChannel(mediaConfig.getPlayerNotificationChannelId(), mediaConfig.getNotificationChannelName(),
                    importance);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                Log.d(TAG, "NotificationManager is null @O");
            }
            Log.d(TAG, "Notification Channel Created");
        }

        // Only above API 26 does this call startForeground, which also replaces the notification
        // with the same id. On API 26 and below the notification is posted with notify.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            startForeground(mediaConfig.getNotificationId(), notification);
        } else {
            notificationManager.notify(mediaConfig.getNotificationId(), notification);
        }
    }


    /**
     * Create and return a playback related pending intent based on the action String
     *
     * @param action action string
     * @return pending intent
     */
    private PendingIntent getPlaybackAction(String action) {
        // Every action shares request code 147 with FLAG_UPDATE_CURRENT. The PendingIntents still
        // stay distinct because Intent equality includes the action string. They carry no
        // KEY_ACTION extra, so onStartCommand falls back to getAction.
        Intent actionIntent = new Intent(action);
        actionIntent.setComponent(new ComponentName(this, PlayServiceLite.class));
        return PendingIntent.getService(this, 147, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Binding is not supported; the service works only through startService-style commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // The session must exist before any command arrives, because updateNotification reads its
        // token.
        setupMediaSession();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // Releases the session created in onCreate.
        mediaSession.release();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand() : " + (intent != null ? intent.getAction() : "null"));
        // A null intent is logged and ignored.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        // An action in the KEY_ACTION extra takes precedence; an empty or missing extra falls back
        // to the intent's action.
        String actionFromActivity = intent.hasExtra(KEY_ACTION) ? intent.getStringExtra(KEY_ACTION) : null;

        if (TextUtils.isEmpty(actionFromActivity)) {
            if (intent.getAction() != null) {
                actionFromActivity = intent.getAction();
            }
        }

        String extraData = intent.hasExtra(KEY_DATA) ? intent.getStringExtra(KEY_DATA) : null;

        // Any exception from handling an action is printed and swallowed, so the service keeps
        // running.
        if (!TextUtils.isEmpty(actionFromActivity)) {
            try {
                interpretAction(actionFromActivity, extraData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after its process is
        // killed.
        return START_NOT_STICKY;
    }

    public static final String KEY_ACTION = "_key_action";
    public static final String KEY_DATA = "_key_data";
}
