package bd.org.qm.libmeditation.models

/**
 * The bookmarked meditation uids, in the order they were added. MeditationDatabase.save stores
 * the set as a JSON array.
 */
class MeditationBookmarks : LinkedHashSet<String>()
