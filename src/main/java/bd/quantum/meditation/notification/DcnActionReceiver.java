/*
 * Listens for the clear broadcast and frees the notification id it carries, so
 * NotificationIdManager's table drops that entry.
 */
package bd.quantum.meditation.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DcnActionReceiver extends BroadcastReceiver {

    public static final String ACTION_NOTIFICATION_CLEAR = "bd.quantum.publication.ACTION_NOTIFICATION_CLEAR";
    public static final String KEY_NOTIFICATION_ID = "key_notification_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        NotificationIdManager notificationIdManager = new NotificationIdManager(context);
        if(action!=null){
            switch (action){
                case ACTION_NOTIFICATION_CLEAR:{
                    // A missing extra reads as 0, which getNewId never hands out because its ids
                    // start at 193, so nothing is deleted then.
                    int notificationId = intent.getIntExtra(KEY_NOTIFICATION_ID,0);
                    notificationIdManager.removeId(notificationId);
                }
            }
        }
    }
}
