package bd.org.qm.libmeditation.models

/**
 * One play of a meditation, stored in the playRecords table. timestamp is in epoch millis.
 */
class MeditationPlayRecord {
    var recordId: Int = 0
    var meditationUid: String? = null
    var timestamp: Long = 0
    var completionSeconds: Int = 0
    var loopedSeconds: Int = 0
    var seekCount: Int = 0
}
