/*
 * Filters the parsed list down to usable entries, keeping each one that has a non-empty title and
 * id and at least one audio file and image.
 */
package bd.org.qm.libmeditation.api

import android.text.TextUtils

class MeditationListResponse {
    var data: List<MeditationV5>? = null

    val validMeditations: List<MeditationV5>
        get() {
            val meditations = ArrayList<MeditationV5>()

            // Throws if data was never set.
            for (m in data!!) {
                if (TextUtils.isEmpty(m.title)) continue
                if (TextUtils.isEmpty(m.id)) continue
                if (m.audioFiles == null || m.audioFiles!!.isEmpty()) continue
                if (m.images == null || m.images!!.isEmpty()) continue
                meditations.add(m)
            }
            return meditations
        }
}
