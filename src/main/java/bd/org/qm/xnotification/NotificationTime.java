/*
 * Holds one notification time as a full Date, plus the database row ID assigned by
 * NotificationTimeCache. Hour and minute are read and written through a Calendar in the default
 * time zone. For that reason setDate must run before any getter or setter that touches date.
 * getClock and getDifString turn the stored time into display text.
 */
package bd.org.qm.xnotification;

import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

public class NotificationTime {
    private Date date;
    /**
     * Row nid kept as a string; it stays null for objects that were not loaded from the cache.
     */
    private String dbID;

    public NotificationTime() {

    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setID(String ID) {
        this.dbID = ID;
    }

    public String getDbID() {
        return dbID;
    }

    public Date getDate() {
        return date;
    }

    public int getHour() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public int getMinute() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.MINUTE);
    }

    /**
     * Swaps in a new Date rather than changing the old one in place, and leaves the day, minute
     * and seconds as they were.
     */
    public void setHour(int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY , hour);
        this.date = calendar.getTime();
    }

    public void setMinute(int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.MINUTE , minute);
        this.date = calendar.getTime();
    }

    /**
     * Produces 24-hour text such as 09:05, and returns ERROR if formatting throws.
     */
    public String getClock() {
        try {
            return DateFormat.format("HH:mm",date).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "ERROR";
    }


    /**
     * Counts down to the next occurrence of the stored hour and minute, today or tomorrow.
     * Example: at 16:00 with 21:30 stored, the gap is about 5.5 hours, hrs is 5, and the text is 5
     * hours left; gaps under two hours are shown in minutes.
     */
    public String getDifString() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        Calendar bufferCal = Calendar.getInstance();
        bufferCal.set(Calendar.HOUR_OF_DAY,calendar.get(Calendar.HOUR_OF_DAY));
        bufferCal.set(Calendar.MINUTE,calendar.get(Calendar.MINUTE));
        Calendar now = Calendar.getInstance();
        if(now.after(bufferCal)){
            // Time already passed today, count to the same time tomorrow
            bufferCal.add(Calendar.DATE,1);
        }
        long interval = bufferCal.getTimeInMillis() - now.getTimeInMillis();
        int mns = (int) (interval / (60 * 1000)) % 60;
        int hrs = (int) (interval / (60 * 60 * 1000)) % 60;
        int days = (int) (interval / (24 * 60 * 60 * 1000)) % 24;
        if (days > 1) {
            return days + " days left";
        }
        if (hrs > 1) {
            return days * 24 + hrs + " hours left";
        }
        return hrs * 60 + mns + " minutes left";
    }

}
