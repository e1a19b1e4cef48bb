/*
 * Turns media-button broadcasts into PlayServiceLite actions and starts that service with the
 * chosen action. Stop, play, pause, next and previous keys are sent at once. Headset-hook and
 * play/pause presses are counted and sent later by a static Handler: one press toggles play state,
 * two play next, three play previous. The click count, last click time, handler and a partial wake
 * lock live in static fields, so every receiver instance the system creates shares them. The wake
 * lock is held from each counted press until the handler has no timeout pending.
 */
package bd.org.qm.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;

public class MediaButtonIntentReceiver extends BroadcastReceiver {

    private static final String TAG = MediaButtonIntentReceiver.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static final int MSG_HEADSET_DOUBLE_CLICK_TIMEOUT = 2;

    /**
     * Window in milliseconds. A press within 400 ms of the previous one extends the click run, and
     * each run waits this long for another press.
     */
    private static final int DOUBLE_CLICK = 400;

    private static PowerManager.WakeLock mWakeLock = null;
    private static int mClickCounter = 0;
    private static long mLastClickTime = 0;
    /**
     * Handles the delayed click message, where arg1 carries the click count and obj the Context.
     */
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HEADSET_DOUBLE_CLICK_TIMEOUT:
                    String command = null;
                    switch (msg.arg1) {
                        case 1:
                            command = PlayServiceLite.ACTION_TOGGLE_PLAY_STATE;
                            break;

                        case 2:
                            command = PlayServiceLite.ACTION_PLAY_NEXT;
                            break;

                        case 3:
                            command = PlayServiceLite.ACTION_PLAY_PREVIOUS;
                            break;
                    }
                    if (command != null) {
                        processCommand((Context) msg.obj, command);
                    }
                    break;
            }
            // Runs after every message, so the lock is dropped once no timeout is pending.
            releaseWakeLockIfHandlerIdle();
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only a handled first key-down aborts an ordered broadcast, so lower-priority receivers
        // still get key-ups, repeats and unmapped keys.
        if (handleIntent(context, intent) && isOrderedBroadcast()) {
            abortBroadcast();
        }
    }

    public static boolean handleIntent(Context context, Intent intent) {
        String command = null;


        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            if (event == null) {
                return false;
            }

            int keycode = event.getKeyCode();
            int action = event.getAction();
            // An event time of 0 falls back to the wall clock for the double-click comparison.
            long eventTime = event.getEventTime() != 0 ? event.getEventTime() : System.currentTimeMillis();

            switch (keycode) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                // These keys map to ACTION_PAUSE. For headset hook and play/pause this only passes
                // the null check below, because the click-counting branch replaces it with an
                // action chosen by count.
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    command = PlayServiceLite.ACTION_PAUSE;
                    break;

                case KeyEvent.KEYCODE_MEDIA_STOP:
                    command = PlayServiceLite.ACTION_STOP_AND_RELEASE;
                    break;

                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    command = PlayServiceLite.ACTION_PLAY;
                    break;

                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    command = PlayServiceLite.ACTION_PLAY_NEXT;
                    break;

                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    command = PlayServiceLite.ACTION_PLAY_PREVIOUS;
                    break;
            }

            if (command != null) {
                if (action == KeyEvent.ACTION_DOWN) {
                    if (event.getRepeatCount() == 0) {
                        // Only consider the first event in a sequence, not the repeat events.
                        if (keycode == KeyEvent.KEYCODE_HEADSETHOOK || keycode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                            // For example, presses at 0 ms and 300 ms count 1 and then 2. The
                            // first message is removed, and next is sent 400 ms after the second
                            // press. A third press within 400 ms makes the count 3, sends previous
                            // with no delay and resets the count.
                            if (eventTime - mLastClickTime >= DOUBLE_CLICK) {
                                mClickCounter = 0;
                            }

                            mClickCounter++;

                            // Removing the pending message means only the last press in a run is
                            // acted on.
                            mHandler.removeMessages(MSG_HEADSET_DOUBLE_CLICK_TIMEOUT);

                            Message msg = mHandler.obtainMessage(MSG_HEADSET_DOUBLE_CLICK_TIMEOUT, mClickCounter, 0, context);

                            long delay = mClickCounter < 3 ? DOUBLE_CLICK : 0;
                            if (mClickCounter >= 3) {
                                mClickCounter = 0;
                            }

                            mLastClickTime = eventTime;
                            acquireWakeLockAndSendMessage(context, msg, delay);
                        } else {
                            processCommand(context, command);
                        }

                        // Returns true for the first key-down of every mapped key, whether its
                        // action is sent now or deferred.
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * On API 26 and above the service is started as a foreground service, which the platform
     * requires to call startForeground soon after it starts.
     */
    private static void processCommand(Context context, String command) {
        Log.d(TAG, "Handling Command : " + command + ", in processCommand(Context, String) Method");
        Intent intent = new Intent(context, PlayServiceLite.class);
        intent.setAction(command);


        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * The lock is not reference counted, so repeated acquire calls across presses need a single
     * release. Each acquire carries a 10-second timeout.
     */
    private static void acquireWakeLockAndSendMessage(Context context, Message msg, long delay) {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MusicHeadset:button");
            mWakeLock.setReferenceCounted(false);
        }

        mWakeLock.acquire(10000);
        mHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Keeps the lock while a later press still has a timeout pending. Otherwise it releases and
     * drops the lock, so the next press creates a fresh one.
     */
    private static void releaseWakeLockIfHandlerIdle() {
        if (mHandler.hasMessages(MSG_HEADSET_DOUBLE_CLICK_TIMEOUT)) {
            return;
        }

        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }
}
