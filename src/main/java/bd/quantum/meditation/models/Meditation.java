/*
 * Holds one row of the meditations table, plus the local copy of its audio file. The download URL
 * is built from the stored file name, and a local file name is derived from that URL. The size and
 * last-played values are formatted for display.
 */
package bd.quantum.meditation.models;

import bd.quantum.meditation.utils.TimeUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class Meditation {

	private static final String TAG = Meditation.class.getSimpleName();
	/**
	 * Mirrors the fav column and is the only mutable field without an accessor.
	 */
	public boolean fav = false;

	public Meditation(int _id, String categoryUid) {
		this._id = _id;
		this.categoryUid = categoryUid;
	}

	/**
	 * Table: meditations
	 * |_id|cuid|name|file_name|last_played|fav|local_file|
	 */
	public final String categoryUid; //cuid
	/**
	 * Milliseconds as a decimal string. Null or empty means never played.
	 */
	private String lastPlayedTimeMillis = null; //last_played
	private String title; //name
	private String filename; //file_name
	private File localFile; //local_file
	public final int _id; //_id

	/**
	 * A null path is ignored, so a previously set file stays.
	 */
	public void setLocalFileAbsPath(String absPath) {
		if (absPath != null)
			this.localFile = new File(absPath);
	}

	public String getReadableLastPlayed() {
		if (StringUtils.isNotEmpty(lastPlayedTimeMillis)) {
			// Long.parseLong throws NumberFormatException on a non-numeric value.
			return new StringBuilder("Meditated On ").append(TimeUtils.getTimeStringFromMillis("HH.mm, dd MMM yy", Long.parseLong(lastPlayedTimeMillis))).toString();
		} else
			return "Start Meditating";
	}

	public String getLastPlayedTimeMillis() {
		return lastPlayedTimeMillis;
	}

	public void setLastPlayedTimeMillis(String lastPlayedTimeMillis) {
		this.lastPlayedTimeMillis = lastPlayedTimeMillis;
	}

	public long getSize() {
		// Gives 0 both without a local file and for a file that does not exist, since File.length
		// returns 0 then.
		return localFile == null ? 0 : localFile.length();
	}

	public String getSimplifiedSize() {
		long meditationSize = this.getSize();
		// Whole megabytes, truncated. For 3,670,016 bytes: 3,670,016/1024 = 3584, and 3584/1024 =
		// 3, giving 3.0.
		Float meditationSizeRounded = (float) ((int) (meditationSize / 1024) / 1024);
		// Plain decimal form, as String.valueOf writes small fractions with an exponent ("9.5E-4").
		String meditationRemainingSizeString = String.format(Locale.US, "%f", meditationSize / 1048576F - meditationSizeRounded);
		// Keeps at most four characters of the fraction: "0.500000" becomes "0.50", so 3.0 + 0.5
		// gives "3.5 MB".
		float meditationRemainingSize = Float.parseFloat(meditationRemainingSizeString.substring(0, Math.min(meditationRemainingSizeString.length(), 4)));
		meditationRemainingSize += meditationSizeRounded;

		// A size of zero, including a missing file, shows the offline prompt instead of "0.0 MB".
		return meditationRemainingSize == 0 ? "Ready to keep in offline" : (meditationRemainingSize + " MB");
	}

	public String generateLocalFileName() {
		// Takes the text after the URL's last "/", so a file name containing "/" keeps only its
		// last segment. Decoding turns "%20" into a space.
		String urlFilename = getHttpUrl().substring(getHttpUrl().lastIndexOf("/") + 1);
		try {
			return URLDecoder.decode(urlFilename, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return urlFilename;
	}

	public boolean localFileExists() {
		return (localFile != null && localFile.exists());
	}

	public String getLocalFileAbsPath() {
		return localFile == null ? null : localFile.getAbsolutePath();
	}

	public String getHttpUrl() {
		// The file name is inserted without URL encoding.
		return String.format(Locale.US, "https://files.example/download?filename=/audio/publication/%s", filename);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}
}
