/*
 * Holds one notification message: its row id, a JSON payload with title, description and uid keys,
 * the name of a handler class, and a creation time. Payload reads return null when a key is
 * missing. handleAction loads the named class by reflection and runs it on the payload. Only after
 * the handler returns does it mark the placard read, both on this object and in PlacardCache, so
 * PlacardCache must be initialised first.
 */
package bd.quantum.meditation.db;

import android.content.Context;

import bd.quantum.meditation.notification.PlacardActionHandler;

import org.json.JSONObject;

public class Placard {
    public static final String KEY_TITLE = "title";
    public static final String KEY_DES = "des";
    public static final String KEY_UID = "uid";

    public final int id;
    public final JSONObject data;
    public final String placardHandlerClassName;
    public final long time;
    /**
     * The only field that changes after construction. handleAction sets it to true.
     */
    private boolean isRead = false;

    public Placard(int id, JSONObject data, boolean isRead, String cls, long time) {
        this.id = id;
        this.data = data;
        this.isRead = isRead;
        this.placardHandlerClassName = cls;
        this.time = time;
    }

    public boolean isPlacardRead() {
        return isRead;
    }

    public String getTitle() {
        return getValue(KEY_TITLE);
    }

    public String getDescription() {
        return getValue(KEY_DES);
    }

    public String getTrimmedDescription() {
        if (placardHandlerClassName.equals("quantum.org.quran.notifications.RemoteMessageHandler")) {
            return null;
        } else {
            return null;
        }
    }

    /**
     * JSONObject.getString throws when the key is absent or null, so a missing key yields null
     * here.
     */
    private String getValue(String key) {
        try {
            return data.getString(key);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The class must implement PlacardActionHandler and have an accessible no-argument
     * constructor. The read flag changes only if onHandleAction returns normally.
     */
    public void handleAction(Context context) {
        try {
            Class<?> aClass = Class.forName(placardHandlerClassName);
            PlacardActionHandler actionHandler = (PlacardActionHandler) aClass.newInstance();
            actionHandler.onHandleAction(context, data);
            isRead = true;

            PlacardCache.getInstance().markAsRead(id);
        } catch (ClassNotFoundException ce) {
            // handler class not available: ignore silently
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }
}
