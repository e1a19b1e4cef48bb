/*
 * Reuses the list screen of FragmentAllMeditations and overrides only getMeditations to supply the
 * bookmarked meditations.
 */
package bd.org.qm.libmeditation.ui.fragments;

import bd.org.qm.libmeditation.db.MeditationDatabase;
import bd.org.qm.libmeditation.models.Meditation;

import java.util.List;

/**
 * The bookmarked meditations, in the rows of FragmentAllMeditations.
 */
public class FragmentBookmarks extends FragmentAllMeditations {
    @Override
    protected List<Meditation> getMeditations() {
        return MeditationDatabase.getBookmarkedMeditations();
    }
}
