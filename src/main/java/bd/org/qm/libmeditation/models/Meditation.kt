/*
 * Stores a meditation's ids and file names and builds its download URLs by appending those names
 * to fixed paths.
 */
package bd.org.qm.libmeditation.models

import java.util.Locale

class Meditation {
    var recordId : Int = 0
    var uid: String? = null
    var title: String? = null
    var audioFilename: String? = null
    var imageFilename: String? = null

    /**
     * A null audioFilename gives literal null in the URL.
     */
    fun getAudioHttpUrl() = String.format(Locale.US,
      "https://files.meditation-provider.example/download?filename=/audio/publication/%s",
      audioFilename)

    val imageUrl: String
        get() = "https://files.meditation-provider.example/media/image/publication/" + imageFilename

    companion object {
        private const val TAG = "Meditation"
    }
}
