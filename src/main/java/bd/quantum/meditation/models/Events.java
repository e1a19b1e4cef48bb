/*
 * Holds the event objects passed over the event bus between components. Most carry one immutable
 * value. PlayEvent also carries mutable progress numbers set after construction. Receivers tell
 * events apart by class and then by the string constants held in the fields.
 */
package bd.quantum.meditation.models;

import android.content.Intent;

import java.io.File;

public class Events {

	/**
	 * eventName is compared against constants such as EVENT_MEDITATION_LIST_DATA_SET_CHANGED.
	 */
	public static class DataSetChangedEvent {
        public final static String EVENT_MEDITATION_LIST_DATA_SET_CHANGED = "_event_meditation_data_set_changed";

		public final String eventName;

		public DataSetChangedEvent(String eventName) {
			this.eventName = eventName;
		}
	}

	public static class WebDbEvent {
        final public static String EVENT_TYPE_HAS_NEW_MEDITATIONS = "new-meditations";
		public final String type;

		public WebDbEvent(String type) {
			this.type = type;
		}
	}

	/**
	 * DownloadBroadcastReceiver fills fileName with a fixed label, not a path. The download id
	 * comes from downloadIntent.
	 */
	public static class EventDownloadDone {
		public final String fileName;
		public final Intent downloadIntent;

		public EventDownloadDone(String fileName, Intent downloadIntent) {
			this.fileName = fileName;
			this.downloadIntent = downloadIntent;
		}
	}

	public static class ActionOpenMeditationEvent {
		public final Meditation meditation;

		public ActionOpenMeditationEvent(Meditation meditation) {
			this.meditation = meditation;
		}
	}

	public static class FileMatchedFromSearchEvent {
		public final File file;

		public FileMatchedFromSearchEvent(File file) {
			this.file = file;
		}
	}

	/**
	 * event holds one of the EVENT_ constants. Times are kept as strings, and the one-argument
	 * constructor sets both to "0".
	 */
	public static class PlayEvent {
		final public static String EVENT_STOPPED = "_event_stopped";
		final public static String EVENT_PAUSED = "_event_paused";
		final public static String EVENT_ON_LOOP = "_event_on_loop";
		final public static String EVENT_PLAYING_STARTED = "_event_playing_started";

		public final String event;
		public final String startTime;
		public final String endTime;

		public int getCurrentProgress() {
			return currentProgress;
		}

		public int getMaxProgress() {
			return maxProgress;
		}

		public void setCurrentProgress(int currentProgress) {
			this.currentProgress = currentProgress;
		}

		public void setMaxProgress(int maxProgress) {
			this.maxProgress = maxProgress;
		}

		/**
		 * Progress stays 0 until the setters are called, since the constructors leave it unset.
		 */
		private int currentProgress;
		private int maxProgress;

		public PlayEvent(String event) {
			this.event = event;
			this.startTime = "0";
			this.endTime = "0";
		}

		public PlayEvent(String event, String startTime, String endTime) {
			this.event = event;
			this.startTime = startTime;
			this.endTime = endTime;
		}
	}

	/**
	 * name is compared against EVENT_PLAY_NOTIFICATION_CLEARED.
	 */
	public static class NotificationEvent {
		final public static String EVENT_PLAY_NOTIFICATION_CLEARED = "_event_play_notification_cleared";

		public final String name;

		public NotificationEvent(String name) {
			this.name = name;
		}
	}
}
