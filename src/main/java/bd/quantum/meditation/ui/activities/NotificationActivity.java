/*
 * Lists the cached notifications (placards) in a RecyclerView, in the order given by
 * PlacardCache's sorted id array, and lets the user clear them from the menu. The adapter keeps
 * only the id array it was built with and fetches each Placard from PlacardCache whenever a row is
 * bound. So a change to the set of ids needs a new adapter, while onResume just re-binds the
 * existing rows to pick up changed placard data such as read state.
 */
package bd.quantum.meditation.ui.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bd.quantum.meditation.R;
import bd.quantum.meditation.db.Placard;
import bd.quantum.meditation.db.PlacardCache;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class NotificationActivity extends BaseActivity {

    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = findViewById(R.id.recyclerView);
        // Row changes never alter the list's own size, which lets RecyclerView skip a relayout
        // when items change.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new PlacardAdapter(PlacardCache.getInstance().getSortedIds()));

        setTitle("Notifications");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_notifications, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_clear:
                PlacardCache.getInstance().clearDataSet();
                // A new adapter is needed because the old one still holds the id array from before
                // the clear; notifyDataSetChanged alone would keep the removed ids.
                recyclerView.setAdapter(new PlacardAdapter(PlacardCache.getInstance().getSortedIds()));
                Toast.makeText(this, "All Notifications Cleared", Toast.LENGTH_SHORT).show();
                break;
            case android.R.id.home:
                finish();
                break;
        }

        // Returns true for every item, handled or not, so no menu selection reaches the
        // superclass.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-binds the visible rows so changes made elsewhere, such as marking a placard read,
        // show on return; ids added since the adapter was built do not appear.
        notifyDataSetChanged();
    }

    private void notifyDataSetChanged() {
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    public static class PlacardAdapter extends RecyclerView.Adapter<PlacardView> {

        private LayoutInflater inflater;
        private final int[] ids;

        public PlacardAdapter(int[] ids) {
            this.ids = ids;
        }

        @Override
        public PlacardView onCreateViewHolder(ViewGroup parent, int viewType) {
            // Created from the first parent's context and reused for every later row.
            if (inflater == null) {
                inflater = LayoutInflater.from(parent.getContext());
            }
            return new PlacardView(inflater.inflate(R.layout.item_placard, parent, false));
        }

        @Override
        public void onBindViewHolder(PlacardView holder, int position) {
            int id = ids[position];
            // The placard is looked up by id at bind time, so each bind shows the cache's current
            // data for that id.
            Placard placard = PlacardCache.getInstance().getPlacard(id);
            holder.update(placard);
        }

        @Override
        public int getItemCount() {
            return ids.length;
        }
    }

    public static class PlacardView extends RecyclerView.ViewHolder {

        public PlacardView(View itemView) {
            super(itemView);
        }

        /**
         * Looks up all child views on every bind rather than caching them in the holder.
         */
        public void update(Placard placard) {
            TextView title = itemView.findViewById(R.id.title);
            TextView desc = itemView.findViewById(R.id.des);
            TextView time = itemView.findViewById(R.id.time);
            LinearLayout isReadMark = itemView.findViewById(R.id.isReadMark);
            View actionView = itemView.findViewById(R.id.actionView);

            title.setText(placard.getTitle().trim());
            desc.setText(placard.getDescription().trim());

            Date date = new Date(placard.time);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            // The default pattern shows month name, day and year. For dates in the current year
            // the year is replaced by the weekday name; both end in 12-hour time with AM/PM.
            // Locale.US keeps month and day names in English whatever the device locale.
            String pattern = "MMMM dd, yyyy · hh:mm a";
            int year = calendar.get(Calendar.YEAR);
            int currentYear = Calendar.getInstance().get(Calendar.YEAR);

            if (year == currentYear) {
                pattern = "MMMM dd, EEEE · hh:mm a"; //Date belongs to this year. No need to show year.
            }

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);
            String dateText = simpleDateFormat.format(date);
            time.setText(dateText);

            // Read rows get a fully transparent tint (alpha 0). Unread rows get a faint grey with
            // alpha 20 out of 255, marking them as unread.
            int color = 0;
            if (placard.isPlacardRead()) {
                //No highlight
                color = Color.argb(0, 50, 50, 50);
            } else {
                //To detect no read message
                color = Color.argb(20, 50, 50, 50);
            }
            isReadMark.setBackgroundColor(color);

            // The listener is replaced on every bind, so a recycled row always acts on the placard
            // it currently shows.
            actionView.setOnClickListener(view -> placard.handleAction(view.getContext()));
        }
    }
}
