/*
 * Holds one list entry whose fields map to the JSON keys in @SerializedName, and builds full URLs
 * or a Meditation from its first audio file and first image.
 */
package bd.org.qm.libmeditation.api

import bd.org.qm.libmeditation.models.Meditation
import com.google.gson.annotations.SerializedName

class MeditationV5 {
    @SerializedName("nod_node_id")
    var id: String? = null

    @SerializedName("nod_title")
    var title: String? = null

    @SerializedName("nod_audio")
    var audioFiles: List<String>? = null

    @SerializedName("nod_image")
    var images: List<String>? = null

    // Return first audio URL item
    val audioUrl: String
        get() = "https://files.meditation-provider.example/download?filename=/audio/publication/" +
                audioFiles!![0]

    // Return first image URL item
    val imageUrl: String
        get() = "https://files.meditation-provider.example/media/image/publication/" +
                images!![0]

    /**
     * Expects non-empty audioFiles and images, as validMeditations ensures; otherwise the
     * first-item access throws.
     */
    fun toMeditation(): Meditation {
        val m = Meditation()
        m.title = this.title
        m.uid = this.id
        m.audioFilename = audioFiles!![0]
        m.imageFilename = images!![0]
        return m
    }
}
