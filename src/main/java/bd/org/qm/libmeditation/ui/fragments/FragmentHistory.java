/*
 * Shows play history in a RecyclerView. Each resume attaches a new SimpleAdapter over
 * MeditationDatabase.getAllRecords, so plays recorded on other screens appear on return. Each row
 * shows the record's timestamp and its meditation's title, looked up by uid.
 */
package bd.org.qm.libmeditation.ui.fragments;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import bd.org.qm.libmeditation.R;
import bd.org.qm.libmeditation.databinding.ItemSimpleHistoryBinding;
import bd.org.qm.libmeditation.databinding.QmMeditationDefaultRvBinding;
import bd.org.qm.libmeditation.db.MeditationDatabase;
import bd.org.qm.libmeditation.models.Meditation;
import bd.org.qm.libmeditation.models.MeditationPlayRecord;
import bd.org.qm.libmeditation.ui.SimpleAdapter;

/**
 * The timeline: every play record, newest first, with its date and the meditation's title.
 */
public class FragmentHistory extends Fragment {
    /**
     * Set in onCreateView, which runs before onResume reads it.
     */
    private QmMeditationDefaultRvBinding binding;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = QmMeditationDefaultRvBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        new SimpleAdapter<MeditationPlayRecord>(binding.rv)
                .setItemLayout(R.layout.item_simple_history)
                .setBindListener(c -> {
                    // Rows are rebound from recycled item views, so the meditation lookup below
                    // runs on every bind.
                    ItemSimpleHistoryBinding row = ItemSimpleHistoryBinding.bind(c.holder.itemView);
                    // The timestamp is in epoch millis and is formatted as day, short month, year
                    // and 12-hour time with an AM/PM marker.
                    row.date.setText(DateFormat.format("dd MMM yyyy, hh:mm a", c.data.getTimestamp()));
                    // A record outlives its meditation when a newer list drops it; the uid stands in.
                    Meditation meditation = MeditationDatabase.getMeditation(c.data.getMeditationUid());
                    row.title.setText(meditation != null ? meditation.getTitle() : c.data.getMeditationUid());
                })
                .setDataset(MeditationDatabase.getAllRecords())
                .verticalLayout()
                .attach();
    }
}
