/*
 * Shows the history layout under its title string and fills the list with a HistoryAdapter built
 * on this screen's context, which supplies the rows.
 */
package bd.quantum.meditation.ui.activities;

import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import bd.quantum.meditation.R;
import bd.quantum.meditation.ui.adapters.HistoryAdapter;

/**
 * Lists the recorded plays, one row per day.
 */
public class HistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        setTitle(R.string.history_title);

        ListView listView = findViewById(R.id.listView_history);
        listView.setAdapter(new HistoryAdapter(this));
    }
}
