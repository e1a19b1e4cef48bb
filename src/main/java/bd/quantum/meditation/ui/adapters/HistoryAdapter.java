/*
 * Lists meditation history with one row per day, loaded once from
 * HistoryDatabase.getCountedHistoryList; each row shows the day, month name, count and meditation
 * names. add merges a new entry into the last row when dateExists finds the same dateString, and
 * appends it otherwise. Only the last row is compared, so entries for one day merge only when they
 * are added one after another.
 */
package bd.quantum.meditation.ui.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bd.quantum.meditation.R;
import bd.quantum.meditation.db.HistoryDatabase;
import bd.quantum.meditation.models.History;

import java.util.List;

public class HistoryAdapter extends BaseAdapter {
    private static final String TAG = HistoryAdapter.class.getSimpleName();
    private LayoutInflater inflater;
    private List<History> historyList;

    public HistoryAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.historyList = HistoryDatabase.getInstance().getCountedHistoryList();
    }

    @Override
    public Object getItem(int position) {
        return historyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.item_stat_cal, null);

        History history = historyList.get(position);

        TextView dateTextView = convertView.findViewById(R.id.textView_date);
        TextView monthTextView = convertView.findViewById(R.id.textView_month);
        TextView statCount = convertView.findViewById(R.id.textView_stat_count);
        TextView statDetails = convertView.findViewById(R.id.textView_stat_details);

        // dayOfMonth is numeric and goes through String.valueOf, because setText with an int would
        // be read as a resource id.
        dateTextView.setText(String.valueOf(history.dayOfMonth));
        monthTextView.setText(history.getMonthName(history.month));

        statCount.setText(String.valueOf(history.count));
        statDetails.setText(history.meditationNames);

        return convertView;
    }

    @Override
    public int getCount() {
        return this.historyList.size();
    }

    /**
     * Example: the last row has count 2 and names A, and h has the same dateString. The row's
     * names become A, a newline, then h's names, and its count becomes 3. h itself is not stored.
     */
    public void add(History h) {
        if (!dateExists(h))
            this.historyList.add(h);
        else {
            History prev = this.historyList.get(this.historyList.size() - 1);//last previousHistory

            prev.meditationNames += "\n" + h.meditationNames;
            prev.count++;
        }
    }

    /**
     * Returns false for an empty list. A null date, new or last, never matches.
     */
    public boolean dateExists(History history) {
        if (this.historyList.size() == 0) {
            return false;
        } else {
            History lastHistory = this.historyList.get(this.historyList.size() - 1);
            String dateStringForThis = history.dateString;
            String dateStringForLast = lastHistory.dateString;

            try {
                // The concatenation calls dateStringForThis.equals, which throws
                // NullPointerException when the new dateString is null; the catch keeps that
                // inside the logging step.
                Log.d(TAG, dateStringForThis + ":" + dateStringForLast + dateStringForThis.equals(dateStringForLast));
            } catch (NullPointerException e) {
                Log.d(TAG, "NULL NULL NULL");
            }

            // Only the new string needs a null check; a null last string makes equals return
            // false.
            if (dateStringForThis != null && dateStringForThis.equals(dateStringForLast)) {
                return true;
            }

        }
        return false;
    }

}
