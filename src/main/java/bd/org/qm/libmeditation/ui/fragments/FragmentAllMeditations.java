/*
 * Lists meditations in a RecyclerView, one card per meditation. onResume attaches a fresh
 * SimpleAdapter whose bind listener calls bindMeditation for each row. getMeditations supplies the
 * list and is the one hook a subclass overrides to show a different set.
 */
package bd.org.qm.libmeditation.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import bd.org.qm.libmeditation.R;
import bd.org.qm.libmeditation.databinding.ItemMeditationV5Binding;
import bd.org.qm.libmeditation.databinding.QmMeditationDefaultRvBinding;
import bd.org.qm.libmeditation.db.MeditationDatabase;
import bd.org.qm.libmeditation.models.Meditation;
import bd.org.qm.libmeditation.models.MeditationPlayRecord;
import bd.org.qm.libmeditation.ui.MeditationActivity;
import bd.org.qm.libmeditation.ui.SimpleAdapter;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

/**
 * Every meditation of the library's database. The list is rebuilt on each resume, so a download,
 * play or bookmark made on the meditation screen shows on return.
 */
public class FragmentAllMeditations extends Fragment {
    /**
     * Protected so that subclasses share the same layout. It is set in onCreateView, which always
     * runs before onResume uses it.
     */
    protected QmMeditationDefaultRvBinding binding;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = QmMeditationDefaultRvBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        new SimpleAdapter<Meditation>(binding.rv)
                .setItemLayout(R.layout.item_meditation_v5)
                .setBindListener(c -> bindMeditation(ItemMeditationV5Binding.bind(c.holder.itemView), c.data))
                .setDataset(getMeditations())
                .verticalLayout()
                .attach();
    }

    protected List<Meditation> getMeditations() {
        return MeditationDatabase.getAllMeditations();
    }

    /**
     * Image, title, the offline mark with the file size, and the last play; a tap opens the
     * meditation screen.
     */
    private void bindMeditation(ItemMeditationV5Binding row, Meditation meditation) {
        row.title.setText(meditation.getTitle());
        // Glide loads the image off the main thread and ties the request to the row's ImageView,
        // so a recycled row drops its earlier load.
        Glide.with(row.img).load(meditation.getImageUrl()).into(row.img);

        String audioPath = MeditationDatabase.getCachedAudioPath(meditation.getUid());
        // A null cached path means nothing was downloaded, so the offline block is hidden and no
        // size is read.
        row.layoutOfflineInfo.setVisibility(audioPath != null ? View.VISIBLE : View.GONE);
        if (audioPath != null) {
            // File.length returns 0 for a file that no longer exists, so a stale path shows a size
            // of zero instead of failing.
            row.textViewMeditationFileSize.setText(Formatter.formatShortFileSize(requireContext(), new File(audioPath).length()));
        }

        MeditationPlayRecord lastPlay = MeditationDatabase.getLatestEntryByMeditation(meditation.getUid());
        row.layoutTimelineInfo.setVisibility(lastPlay != null ? View.VISIBLE : View.GONE);
        if (lastPlay != null) {
            // The pattern gives the day, short month, year and a 12-hour clock with an AM/PM
            // marker.
            row.textViewLastPlayed.setText(DateFormat.format("dd MMM yyyy, hh:mm a", lastPlay.getTimestamp()));
        }

        // Only the uid travels in the intent, under KEY_MEDITATION_ID.
        row.card.setOnClickListener(v -> startActivity(new Intent(requireContext(), MeditationActivity.class)
                .putExtra(MeditationActivity.KEY_MEDITATION_ID, meditation.getUid())));
    }
}
