/*
 * Holds one shared wrapper around an Android MediaPlayer for a single local audio file, together
 * with a partial wake lock and a progress thread. setMediaPath prepares a new player from a file
 * path and swaps it in, play and pause drive it and take or drop the wake lock, and stopAndRelease
 * frees it and posts a stopped PlayEvent, which also happens when a track completes. A MediaLooper
 * thread, started in the constructor, polls the player every 80 ms and posts position and
 * remaining-time events. releaseInstance stops playback, ends that thread and drops the singleton,
 * so the next getInstance builds a fresh one with a new thread.
 */
package bd.quantum.meditation.services;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import bd.quantum.meditation.db.Lite;
import bd.quantum.meditation.models.Events;

import java.io.File;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class MeditationPlayer {
    private static final String TAG = "MeditationPlayer";
    private static final String WAKE_LOCK_TAG= "meditationApp:playerBase";

    private static  MeditationPlayer instance = null;
    private Thread mediaLooperThread;
    private MediaLooper mediaLooper;
    private boolean isPlaying;
    private Uri mediaUri;
    private MediaPlayer mediaPlayer;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    /**
     * Creation is lazy and unsynchronized, and each new instance starts its own looper thread.
     */
    public static MeditationPlayer getInstance() {
        if (instance == null)
            instance = new MeditationPlayer();
        return instance;
    }

    public static void releaseInstance(){
        if(instance!=null) {
            // Stops the looper and joins its thread before the singleton is dropped, so the old
            // thread no longer reads the released player.
            instance.releaseMediaLooperThread();
            instance = null;
        }
    }

    private MeditationPlayer() {
        mediaPlayer = null;
        createLooperThread();
        isPlaying = false;
        mediaUri = null;
    }


    public boolean isPlaying() {
        return isPlaying;
    }

    public boolean hasMediaPlayerReady(){
        return mediaPlayer!=null;
    }

    public Uri getMediaUri() {
        return mediaUri;
    }

    public void setMediaPath(Context context, String absolutePath) {
        // The power manager is taken from the first context passed in and kept for all later wake
        // lock calls.
        if(powerManager==null){
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        }
        if (TextUtils.isEmpty(absolutePath)) {
            new NullPointerException("absolutePath is null").printStackTrace();
            return;
        }
        File mediaFile = new File(absolutePath);
        if (!mediaFile.exists()) {
            Log.e(TAG, "Media File Doesn't exist");
            return;
        }

        // The new player is fully prepared before the old one is touched, so a bad path or
        // unreadable file leaves the current track in place.
        Uri newUri = Uri.fromFile(mediaFile);
        MediaPlayer newPlayer = new MediaPlayer();
        newPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            newPlayer.setDataSource(context, newUri);
            newPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            newPlayer.release();
            Lite.logException(e);
            Lite.logEvent(Lite.HANDLED_ERROR, e.getMessage());
            return;
        }
        // Completion goes through stopAndRelease, which posts the stopped event and nulls the
        // player, so hasMediaPlayerReady turns false.
        newPlayer.setOnCompletionListener(mp -> stopAndRelease());
        if (mediaPlayer != null) {
            stopAndRelease();
        }
        mediaPlayer = newPlayer;
        mediaUri = newUri;
    }

    public void setPosition(String positionStr) {
        if (mediaPlayer == null)
            return;
        // The position is milliseconds written as a decimal string, and a non-numeric string
        // throws NumberFormatException to the caller.
        int position = Integer.parseInt(positionStr);
        mediaPlayer.seekTo(position);
    }

    public void pause() {
        if (mediaPlayer == null)
            return;
        mediaPlayer.pause();
        releaseWakeLock();
        isPlaying = false;
    }

    public void play() {
        if (mediaPlayer == null) {
            Log.e(TAG, "MediaPlayer is null");
            return;
        }
        mediaPlayer.start();
        acquireWakeLock();
        isPlaying = true;
    }

    /**
     * Synchronized on this object, the same lock the looper holds while reading position and
     * duration, so the player is never released in the middle of a read. It does nothing until
     * some media has been set.
     */
    public synchronized void stopAndRelease() {
        if (mediaUri == null)
            return;
        if (mediaPlayer == null)
            return;
        EventBus.getDefault().post(new Events.PlayEvent(Events.PlayEvent.EVENT_STOPPED));
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        mediaPlayer.release();
        releaseWakeLock();
        mediaPlayer = null;
        isPlaying = false;
    }

    private void releaseMediaLooperThread() {
        stopAndRelease();
        mediaLooper.Stop();
        try {
            mediaLooperThread.join();
        } catch (InterruptedException e) {
        }
    }


    public void  createLooperThread() {
        mediaLooper = new MediaLooper();
        mediaLooperThread = new Thread(mediaLooper);
        mediaLooperThread.start();
    }

    public synchronized void acquireWakeLock(){
        if (wakeLock == null) {
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
                // The timeout is 30 × 60 × 1000 = 1,800,000 ms, so a lock that pause or stop never
                // releases expires after half an hour.
                wakeLock.acquire(30 * 60 * 1000L /*30 minutes*/);
            }
        }
    }
    public synchronized void releaseWakeLock(){
        if (wakeLock != null) {
            // A lock that timed out on its own is no longer held, but is still dropped here.
            if (wakeLock.isHeld()) wakeLock.release();
            wakeLock = null;
        }
    }
    private class MediaLooper implements Runnable {
        private volatile boolean running = true;

        public void Stop() {
            running = false;
        }

        @Override
        public void run() {
            // Exceptions from sleep or update are swallowed, so the loop ends only when Stop is
            // called.
            while (running) {
                try {
                    Thread.sleep(80);
                    update();
                } catch (Exception e) {
                }
            }
        }

        public void update() throws Exception {
            int pos, max;
            synchronized (MeditationPlayer.this) {
                if (mediaPlayer == null)
                    return;
                pos = mediaPlayer.getCurrentPosition();
                max = mediaPlayer.getDuration();
            }
            String posTimeStamp, remainingTimeStamp;
            // With pos 125000 and max 300000, the position reads "2:05" and the remaining 175000
            // ms reads "-2:55".
            int seconds = pos / 1000;
            int minutes = seconds / 60;
            seconds = seconds % 60;
            posTimeStamp = String.format(Locale.US, "%d:%02d", minutes, seconds);
            seconds = (max - pos) / 1000;
            minutes = seconds / 60;
            seconds = seconds % 60;
            remainingTimeStamp = String.format(Locale.US, "-%d:%02d", minutes, seconds);

            Events.PlayEvent onLoop = new Events.PlayEvent(Events.PlayEvent.EVENT_ON_LOOP, posTimeStamp, remainingTimeStamp);
            onLoop.setCurrentProgress(pos);
            onLoop.setMaxProgress(max);
            // Skips the post when nothing subscribes to PlayEvent, since one event is built every
            // 80 ms.
            if (EventBus.getDefault().hasSubscriberForEvent(Events.PlayEvent.class)) {
                EventBus.getDefault().post(onLoop);
            }
        }


    }
}
