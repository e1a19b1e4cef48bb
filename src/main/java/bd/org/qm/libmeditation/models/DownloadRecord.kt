package bd.org.qm.libmeditation.models

/**
 * One downloaded audio file of a meditation, stored in the downloadRecords table.
 * A recordId of 0 means not saved yet; the insert lets SQLite assign one.
 */
class DownloadRecord {
    var recordId: Int = 0
    var meditationUid: String? = null
    var cachedFileLocation: String? = null
}
