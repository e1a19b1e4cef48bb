/*
 * Turns the notification's play, pause and clear broadcasts into commands for PlayServiceLite.
 * onReceive stores the context and intent in fields, and the private helpers read them from there,
 * so they only work within one onReceive call. Clear also posts an EventBus event for the UI; any
 * other action is ignored.
 */
package bd.quantum.meditation.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import bd.quantum.meditation.models.Events;
import bd.quantum.meditation.services.PlayServiceLite;

import org.greenrobot.eventbus.EventBus;

public class RemotePlayActionReceiver extends BroadcastReceiver {

    private static final String TAG = "RemotePlayActionReceiver";

    private Context context;
    private Intent intent;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;

        interpretAction();
    }

    private void interpretAction(){
        String action = intent.getAction();
        Log.e(TAG,"Action received : "+action);
        // Matches the action strings that AppNotificationManager puts on its PendingIntents.
        switch (action){
            case AppNotificationManager.INTENT_ACTION_CLEAR: {
                // Notify the UI, that notification has been cleared.
                EventBus.getDefault().post(new Events.NotificationEvent(Events.NotificationEvent.EVENT_PLAY_NOTIFICATION_CLEARED));
                requestServiceToClear();
                break;
            }

            case AppNotificationManager.INTENT_ACTION_PLAY: {
                passPlayStateToService(true);
                break;
            }

            case AppNotificationManager.INTENT_ACTION_PAUSE: {
                passPlayStateToService(false);
                break;
            }
        }
    }

    private void requestServiceToClear(){
        Intent serviceIntent = getServiceIntent();
        // The service reads KEY_ACTION to tell a clear request from play or pause; this path uses
        // plain startService.
        serviceIntent.putExtra(PlayServiceLite.KEY_ACTION,PlayServiceLite.ACTION_NOTIFICATION_CLEAR);
        context.startService(serviceIntent);
    }

    private void passPlayStateToService(boolean play){
        Intent serviceIntent = getServiceIntent();
        String state = play ? PlayServiceLite.ACTION_PLAY:PlayServiceLite.ACTION_PAUSE;
        serviceIntent.putExtra(PlayServiceLite.KEY_ACTION,state);
        // On Android O and later the service is started with startForegroundService, which obliges
        // it to call startForeground soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    private Intent getServiceIntent(){
        return new Intent(context, PlayServiceLite.class);
    }
}
