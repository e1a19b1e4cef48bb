/*
 * Holds the event and parameter names used for logging as string constants, and writes each event
 * or exception to the Android log under the tag Lite. Both methods are static and keep no state,
 * so they can be called without any setup.
 */
package bd.quantum.meditation.db;

import android.util.Log;

/**
 * Event logger. With no remote analytics service here, events and exceptions go to the log.
 */
public class Lite {
    private static final String TAG = "Lite";

    /**
     * Event names, passed as the event argument of logEvent; each value is exactly what appears in
     * the log line.
     */
    public static final String MAIN_ACTIVITY_CREATED = "main_activity_created";
    public static final String MAIN_ACTIVITY_RESUME = "main_activity_resume";
    public static final String MAIN_ACTIVITY_PAUSE = "main_activity_pause";
    public static final String MAIN_ACTIVITY_FINISH = "main_activity_finish";
    public static final String EXIT_CONFIRM_SHOWN = "exit_confirm_shown";
    public static final String EXIT_CONFIRMATION_NO = "exit_confirmation_no";
    public static final String SETTINGS_SELECTED = "settings_selected";
    public static final String NAV_ITEM_SELECTED = "nav_item_selected";
    public static final String PLAY_BUTTON_CLICK = "play_button_click";
    public static final String MEDITATION_START_PLAY = "meditation_start_play";
    public static final String MEDITATION_COMPLETE = "meditation_complete";
    public static final String REVIEW_TASK_COMPLETED = "review_task_completed";
    public static final String DOWNLOAD_STARTED = "download_started";
    public static final String DOWNLOAD_COMPLETED = "download_completed";
    public static final String DOWNLOAD_ERROR = "download_error";
    public static final String HANDLED_ERROR = "handled_error";

    /**
     * Parameter values for the param argument; logEvent accepts any string, so nothing checks
     * these against the event.
     */
    public static final String PARAM_WAS_PLAYING = "was_playing";
    public static final String PARAM_WAS_PAUSED = "was_paused";
    public static final String PARAM_SETTINGS_NOTIFICATION = "notification";
    public static final String PARAM_TIME_INTERVAL_LESS_THAN_5_SECONDS = "less_than_5_seconds";
    public static final String PARAM_TIME_INTERVAL_LESS_THAN_10_SECONDS = "less_than_10_seconds";
    public static final String PARAM_TIME_INTERVAL_LESS_THAN_15_SECONDS = "less_than_15_seconds";
    public static final String PARAM_TIME_INTERVAL_LESS_THAN_1_MINUTE = "less_than_1_minute";
    public static final String PARAM_TIME_INTERVAL_LESS_THAN_3_MINUTE = "less_than_3_minutes";

    public static void logEvent(String event, String param) {
        // Info level, event then param; for example, logEvent(DOWNLOAD_STARTED, "x") writes
        // "download_started: x", and a null param prints as null.
        Log.i(TAG, event + ": " + param);
    }

    public static void logException(Throwable e) {
        Log.e(TAG, "exception", e);
    }
}
