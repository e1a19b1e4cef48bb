package bd.quantum.meditation.models;

import java.util.Locale;

/**
 * In-memory form of one row of the categories table (uid, name, img).
 */
public class MeditationCategory {
	private final String uid;
	private final String name;
	private final String img;

	public MeditationCategory(String uid, String name, String img) {
		this.uid = uid;
		this.name = name;
		this.img = img;
	}

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getImgUrl() {
		return String.format(Locale.US, "https://files.example/media/image/publication/%s", img);
	}
}
