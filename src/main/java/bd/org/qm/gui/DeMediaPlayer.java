/*
 * Plays a list of AudioInfo items one at a time through a single Android MediaPlayer held by one
 * shared instance. requestPlayAtPosition builds a fresh player for each item and passes its URL
 * through the optional HttpProxyCacheServer. Completion, next() and previous() choose the
 * following index from the repeat mode and the shuffle flag. A MediaLooper thread, started in the
 * constructor, polls the shared mediaPlayer field every 80 ms and sends elapsed and remaining time
 * to the progress listener and the EventBus. init(proxy) must run before the first getInstance()
 * for caching to apply, registerMediaList() before any track can play, and setPowerManager()
 * before any wake lock is taken.
 */
package bd.org.qm.gui;

import android.media.MediaPlayer;
import android.os.PowerManager;
import android.util.Log;

import com.galrerio.httpcache.HttpProxyCacheServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

public class DeMediaPlayer {

    private static final String TAG = DeMediaPlayer.class.getSimpleName();

    private static DeMediaPlayer instance;
    private static final String WAKE_LOCK_TAG = "meditationApp:playerBase";

    private List<AudioInfo> audioInfoList;
    private MediaPlayer mediaPlayer;
    private MediaProgressListener mediaProgressListener;
    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;
    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;

    private MediaLooper mediaLooper;
    private Thread mediaLooperThread;

    /**
     * Holds the requested state rather than asking MediaPlayer. It is set right after prepare()
     * and cleared by pause, stop and NONE-mode completion.
     */
    private boolean isPlaying = false;

    /**
     * Index into audioInfoList of the item last prepared successfully, or the value stored by
     * setCurrentPositionInPlaylist. play() restarts from it when no player exists.
     */
    private int currentPosition = 0;

    private RepeatMode mode = RepeatMode.ALL;

    private boolean shuffled = false;

    private HttpProxyCacheServer proxy;
    private Random random;

    private List<MediaEventListener> mediaEventListeners;

    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Without an earlier init(), the instance is built with no proxy and URLs are used directly.
     * Any later init() then does nothing while this instance exists.
     */
    public static DeMediaPlayer getInstance() {
        if(instance == null) {
            instance = new DeMediaPlayer(null);
        }
        return instance;
    }

    /**
     * Stops playback and ends the looper thread, then drops the instance, so the next
     * getInstance() or init() starts a new thread.
     */
    public static void releaseInstance() {
        if(instance != null) {

            instance.releaseMediaLooperThread();


            instance = null;
        }
    }

    public static void init(HttpProxyCacheServer proxy) {
        if (instance == null) {
            instance = new DeMediaPlayer(proxy);
        }
    }

    private DeMediaPlayer(HttpProxyCacheServer proxy) {
        this.proxy = proxy;
        this.random = new Random();
        mediaEventListeners = new ArrayList<>();
        createLooperThread();
    }


    public HttpProxyCacheServer getProxy() {
        return proxy;
    }


    private String getProxyUrl(String url) {
        return proxy != null? proxy.getProxyUrl(url): url;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public List<AudioInfo> getAudioInfoList() {
        return audioInfoList;
    }

    public void setPowerManager(PowerManager powerManager) {
        this.powerManager = powerManager;
    }

    /**
     * A listener that is already registered (by equals()) is not added again, so each listener
     * gets one callback per event.
     */
    public void registerListener(MediaEventListener listener) {
        if(!mediaEventListeners.contains(listener))
            mediaEventListeners.add(listener);
    }

    public void unregisterListener(MediaEventListener listener) {
        mediaEventListeners.remove(listener);
    }

    /**
     * The list reference is stored as given. currentPosition and any player that is playing are
     * left untouched.
     */
    public void registerMediaList(List<AudioInfo> audioInfos) {
        this.audioInfoList = audioInfos;
        notifyPlaylistChanged();
    }

    private void notifyPlaylistChanged() {
        for(MediaEventListener eventListener: mediaEventListeners) {
            eventListener.onPlaylistChanged();
        }
    }

    private void notifyMediaPlayerStopped() {
        for(MediaEventListener eventListener: mediaEventListeners) {
            eventListener.onMediaStop();
        }
        EventBus.getDefault().post(new GuiLibEvents.PlayEvent("_event_stopped"));
    }


    /**
     * Any existing player is first torn down through stopAndRelease(), so listeners get a stop
     * callback on every track switch. A position at or past the list size leaves nothing playing.
     * On IOException the new player is released and currentPosition keeps its old value.
     */
    public void requestPlayAtPosition(int position) {
        if(mediaPlayer != null) {
            stopAndRelease();
        }
        if(audioInfoList != null && audioInfoList.size() > position) {
            AudioInfo selectedAudioInfo = audioInfoList.get(position);
            mediaPlayer = new MediaPlayer();
            if(onBufferingUpdateListener != null) {
                mediaPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
            }
            try {
                Log.e(TAG, "Starting Media Player...");
                String url = getProxyUrl(selectedAudioInfo.getUrl());
                Log.e(TAG, "URL: " + url);
                mediaPlayer.setDataSource(url);
                mediaPlayer.setOnCompletionListener(this::onMediaPlayFinished);
                // Playback is started from the prepared callback; no start() call follows
                // prepare() here.
                mediaPlayer.setOnPreparedListener(MediaPlayer::start);
                // prepare() blocks the calling thread until the source is ready, which for a
                // remote URL includes network I/O.
                mediaPlayer.prepare();
                isPlaying = true;
                currentPosition = position;
            } catch (IOException e) {
                e.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    /**
     * Completion releases the player itself, without the stop notification. In ALL and ONE modes
     * it then moves on through next(); in NONE mode playback ends and the wake lock is released.
     */
    public void onMediaPlayFinished(MediaPlayer mp) {
        mp.release();
        // Cleared before next() so that requestPlayAtPosition skips stopAndRelease for the player
        // that was just released.
        mediaPlayer = null;

        if(mode != RepeatMode.NONE) {
            next();
        } else {
            isPlaying = false;
            releaseWakeLock();
        }
    }

    public void registerMediaProgressListener(MediaProgressListener listener) {
        this.mediaProgressListener = listener;
    }

    public void registerBufferListener(MediaPlayer.OnBufferingUpdateListener listener) {
        this.onBufferingUpdateListener = listener;
    }

    public boolean hasMediaPlayerReady() {
        return mediaPlayer != null;
    }

    /**
     * Expects a decimal count of milliseconds. A non-numeric string throws NumberFormatException,
     * even when no player exists, because parsing happens inside the null check only after it
     * passes.
     */
    public void seekTo(String progress) {
        if (mediaPlayer != null) {
            int millis = Integer.parseInt(progress);
            mediaPlayer.seekTo(millis);
        }
    }

    public void seekTo(int progress) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(progress);
        }
    }

    /**
     * Throws if no list has been registered or if the stored position lies outside it.
     */
    public AudioInfo getCurrentAudio() {
        return audioInfoList.get(currentPosition);
    }

    public int getCurrentPositionInPlaylist() {
        return currentPosition;
    }

    /**
     * Moves only the index used by play(), next() and previous(); the current player keeps
     * playing.
     */
    public void setCurrentPositionInPlaylist(int position) {
        currentPosition = position;
    }

    public int getPlaylistLength() {
        return audioInfoList.size();
    }

    /**
     * Unlike pause() and play(), neither branch touches the wake lock. With no player, a paused
     * state stays paused and isPlaying stays false.
     */
    public void togglePlayState() {
        if (isPlaying) {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
            isPlaying = false;
        } else {
            if (mediaPlayer != null) {
                mediaPlayer.start();
                isPlaying = true;
            }
        }
    }

    public void pause() {
        Log.e(TAG, "pause()");
        if (mediaPlayer == null) return;
        mediaPlayer.pause();
        releaseWakeLock();
        isPlaying = false;
    }

    /**
     * With no player, the track at currentPosition is rebuilt from scratch, and that path returns
     * without taking the wake lock.
     */
    public void play() {
        if (mediaPlayer == null) {
            Log.e(TAG, "mediaPlayer is null");
            if(audioInfoList == null || audioInfoList.size() == 0) {
                return;
            }
            requestPlayAtPosition(currentPosition);
            return;
        }
        mediaPlayer.start();
        acquireWakeLock();
        isPlaying = true;
    }

    /**
     * Shuffle takes precedence over the repeat mode and may pick the current index again.
     * Otherwise ONE replays the same item, and the other modes step forward and wrap: with 5
     * items, position 4 goes to 0.
     */
    public void next() {
        if (isShuffled()) {
            requestPlayAtPosition(Math.abs(random.nextInt()) % audioInfoList.size());
        } else if (mode == RepeatMode.ONE) {
            requestPlayAtPosition(currentPosition);
        } else {
            if (currentPosition == audioInfoList.size() - 1) {
                requestPlayAtPosition(0);
            } else {
                requestPlayAtPosition(currentPosition + 1);
            }
        }
    }

    /**
     * Mirrors next(), wrapping backwards: with 5 items, position 0 goes to 4.
     */
    public void previous() {
        if (isShuffled()) {
            requestPlayAtPosition(Math.abs(random.nextInt()) % audioInfoList.size());
        } else if (mode == RepeatMode.ONE) {
            requestPlayAtPosition(currentPosition);
        } else {
            if (currentPosition == 0) {
                requestPlayAtPosition(audioInfoList.size() - 1);
            } else {
                requestPlayAtPosition(currentPosition - 1);
            }
        }
    }

    /**
     * Cycles ALL, ONE, NONE and back to ALL. The new mode takes effect at the next completion or
     * the next next()/previous() call.
     */
    public void toggleRepeatMode() {
        mode = mode.next();
    }

    public RepeatMode getRepeatMode() {
        return mode;
    }

    public void toggleShuffle() {
        shuffled = !shuffled;
    }

    public boolean isShuffled() {
        return shuffled;
    }

    public void setShuffled(boolean state) {
        shuffled = state;
    }

    /**
     * Listeners and the stopped event fire before the player is released, so they still see
     * hasMediaPlayerReady() as true. Synchronized with the wake lock methods on the same instance.
     */
    public synchronized void stopAndRelease() {
        if (mediaPlayer == null) return;
        notifyMediaPlayerStopped();
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        mediaPlayer.release();
        releaseWakeLock();
        mediaPlayer = null;
        isPlaying = false;
    }

    /**
     * join() waits for the looper to finish its current sleep of up to 80 ms. If the wait is
     * interrupted, the interrupt is ignored and the thread may still be running.
     */
    private void releaseMediaLooperThread() {
        stopAndRelease();

        mediaLooper.stop();
        try {
            mediaLooperThread.join();
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Called from the constructor. Each call starts a new polling thread and replaces the stored
     * references to the previous one.
     */
    public void createLooperThread() {
        mediaLooper = new MediaLooper();
        mediaLooperThread = new Thread(mediaLooper);
        mediaLooperThread.start();
    }


    /**
     * Takes a lock only when this object holds none and a PowerManager has been supplied. Calling
     * again while a lock exists does not renew its timeout.
     */
    public synchronized void acquireWakeLock() {
        if(wakeLock == null && powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
            wakeLock.acquire(1000 * 60 * 30); // timeout : 30min
        }
    }

    public synchronized void releaseWakeLock() {
        if(wakeLock != null) {
            // A lock that timed out on its own is no longer held, but is still dropped here.
            if(wakeLock.isHeld()) wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Runs on its own thread and reads the outer mediaPlayer field directly, so it sees players
     * created and released by other threads.
     */
    private class MediaLooper implements Runnable {
        private volatile boolean running = true;

        public void stop() {
            running = false;
        }

        @Override
        public void run() {
            // Any exception from update() is swallowed and the loop goes on, including one thrown
            // by calling a player that another thread has released.
            while (running) {
                try {
                    Thread.sleep(80);
                    update();
                } catch (Exception ignored) {}
            }
        }

        public void update() throws Exception {
            if (mediaPlayer == null) return;
            int currentMillis = 0;
            int totalMillis = 0;
            // When the player exists but is paused, both times stay 0.
            if(mediaPlayer.isPlaying()) {
                currentMillis = mediaPlayer.getCurrentPosition();
                totalMillis = mediaPlayer.getDuration();
            }
            // Seconds are zero-padded. For example, 125000 ms gives 125, shown as "2:05".
            int seconds = currentMillis / 1000;
            String current = String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);

            seconds = (totalMillis - currentMillis) / 1000;
            // For example, a 180000 ms track at 125000 ms leaves 55 seconds, shown as "-0:55".
            String remaining = String.format(Locale.US, "-%d:%02d", seconds / 60, seconds % 60);

            // For example, 30000 ms into a 120000 ms track gives 25.
            int currentProgressPercentage = currentMillis * 100 / totalMillis;

            if (mediaProgressListener != null) {
                mediaProgressListener.onProgressChanged(currentProgressPercentage, current, remaining);
            }


            GuiLibEvents.PlayEvent event = new GuiLibEvents.PlayEvent("_event_on_loop", current, remaining);
            event.setCurrentProgress(currentMillis);
            event.setMaxProgress(totalMillis);

            // Posting is skipped when nothing subscribes to PlayEvent, which avoids an event with
            // no subscriber every 80 ms.
            if(EventBus.getDefault().hasSubscriberForEvent(GuiLibEvents.PlayEvent.class)) {
                EventBus.getDefault().post(event);
            }
        }
    }

    public enum RepeatMode {
        ALL, ONE, NONE;

        /**
         * Cached once, because values() returns a new array on each call.
         */
        private static RepeatMode[] vals = RepeatMode.values();

        public RepeatMode next() {
            return vals[(this.ordinal() + 1) % vals.length];
        }
    }

    public interface MediaProgressListener {
        void onProgressChanged(int progress, String current, String remaining);
    }

    public interface MediaEventListener {
        void onMediaPlay();
        void onMediaPause();
        void onMediaStop();
        void onPlaylistChanged();
    }
}
