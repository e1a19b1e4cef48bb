/*
 * Turns a placard's JSON title and description into a viewer intent with no image and starts it;
 * optString turns a missing key into an empty string.
 */
package bd.quantum.meditation.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import bd.quantum.meditation.db.Placard;
import bd.quantum.meditation.ui.activities.RemoteMessageViewerActivity;

import org.json.JSONObject;

/**
 * Opens a stored remote message in RemoteMessageViewerActivity.
 */
public class RemoteMessageHandler implements PlacardActionHandler {

    @Override
    public void onHandleAction(Context context, JSONObject data) {
        Intent intent = RemoteMessageViewerActivity.createIntent(context,
                data.optString(Placard.KEY_TITLE), data.optString(Placard.KEY_DES), null);
        // Starting from a non-Activity context needs a new task, or Android refuses the start.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
