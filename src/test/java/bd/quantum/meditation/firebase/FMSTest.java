/*
 * Calls FMS.onMessageReceived directly on a Robolectric-built service and checks both outcomes. A
 * message with no notification part must leave PlacardCache and the notification tray untouched. A
 * message with a notification part must add one unread Placard holding its title and body. It must
 * also post one notification titled the same, whose tap opens RemoteMessageViewerActivity. Counts
 * are taken relative to the cache size before the calls, so earlier entries in the cache do no
 * harm.
 */
package bd.quantum.meditation.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import bd.quantum.meditation.db.Placard;
import bd.quantum.meditation.db.PlacardCache;
import bd.quantum.meditation.ui.activities.RemoteMessageViewerActivity;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** A push message lands in the inbox store and as a news notification. */
@RunWith(RobolectricTestRunner.class)
public class FMSTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void messageWithNotificationIsStoredAndShown_dataOnlyMessageIsNot() {
        FMS.fireUpFMS();
        FMS service = Robolectric.buildService(FMS.class).create().get();
        // The cache may already hold placards, so later checks compare against this count rather
        // than zero.
        int before = PlacardCache.getInstance().getSortedIds().length;
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        // Passing null as the notification part models a data-only push.
        service.onMessageReceived(new RemoteMessage("/topics/channel_news_stream", null));
        assertEquals(before, PlacardCache.getInstance().getSortedIds().length);
        assertEquals(0, notifications.size());

        service.onMessageReceived(new RemoteMessage("/topics/channel_news_stream",
                new RemoteMessage.Notification("Evening session", "Join at seven.", null)));
        int[] ids = PlacardCache.getInstance().getSortedIds();
        assertEquals(before + 1, ids.length);
        // Reading ids[0] relies on getSortedIds putting the placard just stored first.
        Placard placard = PlacardCache.getInstance().getPlacard(ids[0]);
        assertEquals("Evening session", placard.getTitle());
        assertEquals("Join at seven.", placard.getDescription());
        assertFalse(placard.isPlacardRead());

        assertEquals(1, notifications.size());
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Evening session", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(RemoteMessageViewerActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
