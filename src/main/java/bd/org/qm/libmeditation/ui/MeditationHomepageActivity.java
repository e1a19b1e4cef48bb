/*
 * Home screen that requests the meditation list, stores it in the database, then builds the tab
 * pager. onCreate inflates the layout, starts the request and wires the back button; the tabs are
 * built only inside the request's callback. The protected methods let a subclass change the
 * layout, the post-create step or how the adapter is attached.
 */
package bd.org.qm.libmeditation.ui;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import bd.org.qm.libmeditation.api.MeditationV5;
import bd.org.qm.libmeditation.api.WebApi;
import bd.org.qm.libmeditation.databinding.QmMeditationHomepageActivityBinding;
import bd.org.qm.libmeditation.db.MeditationDatabase;
import bd.org.qm.libmeditation.models.Meditation;
import bd.org.qm.libmeditation.ui.fragments.FragmentAllMeditations;
import bd.org.qm.libmeditation.ui.fragments.FragmentBookmarks;
import bd.org.qm.libmeditation.ui.fragments.FragmentHistory;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import java.util.ArrayList;
import java.util.List;

/**
 * Home screen with three tabs. The tabs are created once the meditation list request has
 * answered; when it failed, they show what is stored.
 */
public class MeditationHomepageActivity extends AppCompatActivity {


    private QmMeditationHomepageActivityBinding binding;


    protected void setupContentLayout() {
        binding = QmMeditationHomepageActivityBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
    }

    /**
     * Runs after the request has been started, so the back button works whether or not the tabs
     * exist yet.
     */
    protected void onActivityCreated() {
        binding.back.setOnClickListener(v -> finish());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupContentLayout();
        setupDatasetAndContinue();
        onActivityCreated();
    }


    private void setupUi() {
        FragmentPagerItems.Creator itemCreator = FragmentPagerItems.with(this)
                .add("Meditations", FragmentAllMeditations.class)
                .add("Bookmarks", FragmentBookmarks.class)
                .add("Timeline", FragmentHistory.class);
        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getSupportFragmentManager(), itemCreator.create());
        onPagerAdapterReady(adapter);
    }

    protected void onPagerAdapterReady(FragmentPagerItemAdapter adapter) {
        binding.viewPager.setAdapter(adapter);
        // setViewPager builds the tabs from the pager's adapter, so the adapter must be set first.
        binding.smartTabLayout.setViewPager(binding.viewPager);
    }

    private void setupDatasetAndContinue() {
        WebApi.getMeditations((meditations, err) -> {
            // On error the user is told, and the tabs show what the database already holds.
            if (err == null) {
                // Each fetched item is converted, and the whole list goes to makeDatabase in one
                // call.
                List<Meditation> items = new ArrayList<>();
                for (MeditationV5 meditation : meditations) {
                    items.add(meditation.toMeditation());
                }
                MeditationDatabase.makeDatabase(items);
            } else {
                Toast.makeText(this, "Could not load meditations : " + err.getMessage(), Toast.LENGTH_LONG).show();
            }
            setupUi();
        });
    }

}
