/*
 * A started service that turns intents into commands on the MeditationPlayer singleton and keeps a
 * play-control notification in step with them. Each intent carries an action under KEY_ACTION and
 * an optional string under KEY_DATA. onStartCommand hands both to interpretAction, which maps them
 * to player calls such as setting the file path, seeking, playing and pausing. Play, pause and UI
 * requests then post a playing or paused PlayEvent and rebuild the notification, which on Android
 * O and later is shown through startForeground. STOP_AND_EXIT releases the player, cancels the
 * notification and stops the service.
 */
package bd.quantum.meditation.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import bd.quantum.meditation.db.Lite;
import bd.quantum.meditation.models.Events;
import bd.quantum.meditation.notification.AppNotificationManager;

import org.greenrobot.eventbus.EventBus;

public class PlayServiceLite extends Service {

    public static final String ACTION_SET_URI = "_action_set_uri";
    public static final String ACTION_PLAY = "_action_play";
    public static final String ACTION_PAUSE = "_action_pause";
    public static final String ACTION_NOTIFICATION_CLEAR = "_action_clear";
    public static final String ACTION_REQUEST_UI = "_action_request_ui";
    public static final String ACTION_SET_POSITION = "_action_set_position";
    public static final String ACTION_STOP_AND_RELEASE = "_action_stop_and_release";
    public static final String ACTION_STOP_AND_EXIT = "_action_stop_and_exit";
    public static final String ACTION_EXIT = "_action_exit";

    public static final String KEY_ACTION = "_key_action";
    public static final String KEY_DATA = "_key_data";

    private static final String TAG = "PlayServiceLite";


    /**
     * The same id is used to post and to cancel, so each update replaces the one notification.
     */
    private static final int PLAY_NOTIFICATION_ID = 9808;


    private void interpretAction(String action, String data) {
        // Every command is logged at error level.
        Log.e(TAG, action + " : " + data);
        MeditationPlayer mediaPlayer = MeditationPlayer.getInstance();
        switch (action) {
            // EXIT is accepted but does nothing.
            case ACTION_EXIT:
                break;
            case ACTION_SET_POSITION:
                mediaPlayer.setPosition(data);
                break;
            case ACTION_PLAY:
                mediaPlayer.play();
                // The status comes from the wrapper's flag after the call, so a play with no
                // prepared player still posts a paused event.
                broadcastUiStatus(true);
                break;
            case ACTION_SET_URI:
                // The data is an absolute file path, and this only prepares the file, so playback
                // waits for a PLAY action.
                mediaPlayer.setMediaPath(this, data);
                break;
            // Clearing the notification stops and releases playback exactly as STOP_AND_RELEASE
            // does, and the notification itself is not cancelled on this path.
            case ACTION_NOTIFICATION_CLEAR:
            case ACTION_STOP_AND_RELEASE:
                mediaPlayer.stopAndRelease();
                break;
            case ACTION_STOP_AND_EXIT:
                stopAndExit();
                break;
            case ACTION_PAUSE:
                mediaPlayer.pause();
                broadcastUiStatus(true);
                break;
            case ACTION_REQUEST_UI:
                broadcastUiStatus(true);
                break;
        }
    }

    private void stopAndExit(){
        MeditationPlayer.releaseInstance();
        clearNotification();
        stopSelf();
    }
    private void broadcastUiStatus(boolean postNotification) {
        // isPlaying is the wrapper's own flag, set by play, pause and stop, and is not a query of
        // the media player.
        if (MeditationPlayer.getInstance().isPlaying()) {
            EventBus.getDefault().post(new Events.PlayEvent(Events.PlayEvent.EVENT_PLAYING_STARTED));
        } else {
            EventBus.getDefault().post(new Events.PlayEvent(Events.PlayEvent.EVENT_PAUSED));
        }
        if (postNotification) {
            try {
                updateNotification();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            clearNotification();
        }
    }

    private void clearNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(PLAY_NOTIFICATION_ID);
    }

    private void updateNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        AppNotificationManager appNotificationManager = AppNotificationManager.with(this);
        Notification notification = appNotificationManager.createPlayControlNotification(MeditationPlayer.getInstance());
        // The channels are created before the notification is shown, because on Android O and
        // later a notification needs its channel to exist when it is posted.
        appNotificationManager.createNotificationChannels();
        if (notificationManager != null && notification != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android O and later the notification is shown by making this service a
                // foreground service.
                startForeground(PLAY_NOTIFICATION_ID, notification);
            } else {
                notificationManager.notify(PLAY_NOTIFICATION_ID, notification);
            }
        }
        Log.d(TAG, "updateNotification()");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()");
        // A null intent is ignored.
        if (intent == null)
            return Service.START_NOT_STICKY;
        String action = null, data = null;
        if (intent.hasExtra(KEY_ACTION))
            action = intent.getStringExtra(KEY_ACTION);
        if (intent.hasExtra(KEY_DATA))
            data = intent.getStringExtra(KEY_DATA);

        // A missing or empty action is ignored, and the data may be null and is passed on as it
        // is.
        if (!TextUtils.isEmpty(action)) {
            // An exception from any command is printed and recorded through Lite instead of ending
            // the service.
            try {
                interpretAction(action, data);
            } catch (Exception e) {
                e.printStackTrace();
                Lite.logException(e);
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
