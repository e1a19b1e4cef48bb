package bd.quantum.meditation.notification;

import android.content.Context;

import org.json.JSONObject;

/**
 * Acts on a tapped placard. Implementations are loaded by class name, so they need a public
 * no-argument constructor.
 */
public interface PlacardActionHandler {
    void onHandleAction(Context context, JSONObject data);
}
