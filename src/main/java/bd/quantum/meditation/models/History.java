package bd.quantum.meditation.models;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * One day of played meditations: the day, how many plays, and their names joined by newlines.
 */
public class History {
    public final String dateString; // yyyy-MM-dd, local time
    public final int dayOfMonth;
    public final int month; // Calendar.MONTH, 0 = January
    public int count = 1;
    public String meditationNames;

    public History(long timeMillis, String meditationName) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        this.dateString = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(timeMillis));
        this.dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        this.month = calendar.get(Calendar.MONTH);
        this.meditationNames = meditationName;
    }

    public String getMonthName(int month) {
        return new DateFormatSymbols(Locale.US).getShortMonths()[month];
    }
}
