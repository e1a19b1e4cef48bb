/*
 * Checks the notification inbox against messages stored in PlacardCache. It covers newest-first
 * order, the unread tint on each row, opening a message into RemoteMessageViewerActivity, and the
 * clear-all menu action. Messages go into the cache before the activity is built. The same
 * controller is later paused and resumed, so the rows rebind from the cache after one message has
 * been read.
 */
package bd.quantum.meditation.ui.activities;

import static bd.quantum.meditation.ui.activities.ScreensTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bd.quantum.meditation.R;
import bd.quantum.meditation.db.PlacardCache;
import bd.quantum.meditation.notification.RemoteMessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {
    /**
     * Tint for an unread row is grey at alpha 20. READ is the same grey at alpha 0, so only the
     * alpha tells the two states apart.
     */
    private static final int UNREAD = Color.argb(20, 50, 50, 50);
    private static final int READ = Color.argb(0, 50, 50, 50);

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int tint(View row) {
        // Assumes the read-mark view's background is a ColorDrawable and returns its colour.
        return ((ColorDrawable) row.findViewById(R.id.isReadMark).getBackground()).getColor();
    }

    @Test
    public void inboxListsNewestFirstTintsUnreadOpensAMessageAndClearsAll() {
        // stored as FMS stores a received message
        PlacardCache cache = PlacardCache.getInstance();
        cache.insert(cache.createRemoteMessage("First", "Body one", "u1", RemoteMessageHandler.class));
        // insert returns the stored message's id. It is kept so that message's read flag can be
        // checked after the tap.
        int newer = cache.insert(cache.createRemoteMessage("Second", "Body two", "u2", RemoteMessageHandler.class));

        ActivityController<NotificationActivity> controller = Robolectric.buildActivity(NotificationActivity.class).setup();
        idle(100);
        NotificationActivity inbox = controller.get();
        RecyclerView rv = inbox.findViewById(R.id.recyclerView);
        assertEquals(2, rv.getAdapter().getItemCount());
        View top = rv.getChildAt(0);
        assertEquals("Second", text(top, R.id.title));
        assertEquals("Body two", text(top, R.id.des));
        assertEquals("First", text(rv.getChildAt(1), R.id.title));
        assertEquals(UNREAD, tint(top));
        assertEquals(UNREAD, tint(rv.getChildAt(1)));

        // a tap opens the message and marks it read
        top.findViewById(R.id.actionView).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RemoteMessageViewerActivity.class.getName(), open.getComponent().getClassName());
        // Opening marks only the tapped message as read, so one of the two stays unread.
        assertTrue(cache.getPlacard(newer).isPlacardRead());
        assertEquals(1, cache.getUnreadCount());

        RemoteMessageViewerActivity viewer = Robolectric.buildActivity(RemoteMessageViewerActivity.class, open).setup().get();
        assertEquals("Second", text(viewer.getWindow().getDecorView(), R.id.textView_message_title));
        assertEquals("Body two", text(viewer.getWindow().getDecorView(), R.id.textView_message_body));
        // The message was stored without an image, so the viewer hides its image view.
        assertEquals(View.GONE, viewer.findViewById(R.id.imageView_message).getVisibility());

        // back in the inbox the opened one is no longer tinted
        controller.pause().resume();
        idle(100);
        assertEquals(READ, tint(rv.getChildAt(0)));
        assertEquals(UNREAD, tint(rv.getChildAt(1)));

        // Clear-all must empty both the adapter and the cache, and confirm with a toast.
        shadowOf(inbox).clickMenuItem(R.id.action_clear);
        idle(100);
        assertEquals(0, rv.getAdapter().getItemCount());
        assertEquals(0, cache.getSortedIds().length);
        assertEquals("All Notifications Cleared", ShadowToast.getTextOfLatestToast());
    }
}
