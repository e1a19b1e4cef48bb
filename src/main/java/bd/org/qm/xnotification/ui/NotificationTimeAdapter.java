/*
 * Shows the stored notification times as a RecyclerView grid backed by a list read from
 * NotificationTimeCache. Additions arrive through EventBus: the adapter is registered while the
 * RecyclerView is attached to a window, and each event rereads the cache. Deletions go the other
 * way, from a long press to the cache and then to XNotificationScheduler. This keeps the in-memory
 * list, the cache and the next alarm in step.
 */
package bd.org.qm.xnotification.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import bd.org.qm.xnotification.NotificationTime;
import bd.org.qm.xnotification.NotificationTimeCache;
import bd.org.qm.xnotification.XNotificationScheduler;
import bd.org.qm.xnotification.events.EventNewNotificationTimeAdded;
import bd.quantum.xnotification.R;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Grid of the stored notification times. A long press deletes a time (the cache refuses below
 * three) and re-arms the alarm. Added times arrive on EventBus while the grid is on screen.
 */
public class NotificationTimeAdapter extends RecyclerView.Adapter<NotificationTimeAdapter.Holder> {
    private final Context context;
    private final NotificationTimeCache cache;
    /**
     * The whole list is replaced on each add event and edited in place on delete; its order gives
     * the adapter positions.
     */
    private List<NotificationTime> data;

    public NotificationTimeAdapter(Context context) {
        this.context = context;
        this.cache = new NotificationTimeCache(context);
        this.data = cache.getNotificationTimeList();
    }

    /**
     * The event's time carries no database id, so the list is read again from the cache; the new
     * row comes last.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationTimeAdded(EventNewNotificationTimeAdded event) {
        data = cache.getNotificationTimeList();
        // Treats the event as one new row at the end: with 3 rows before the event and 4 after,
        // position 3 is notified.
        notifyItemInserted(data.size() - 1);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // Events are taken only while the grid is attached to a window.
        recyclerView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // EventBus throws when an object registers twice, and a view can attach again
                // after it detaches, so registration is checked first.
                if (!EventBus.getDefault().isRegistered(NotificationTimeAdapter.this))
                    EventBus.getDefault().register(NotificationTimeAdapter.this);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                EventBus.getDefault().unregister(NotificationTimeAdapter.this);
            }
        });
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification_time, parent, false);
        final Holder holder = new Holder(view);
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The position is read when the press happens because earlier deletions shift
                // rows. NO_POSITION means the holder is being updated, and returning false leaves
                // the press unconsumed.
                int position = holder.getBindingAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return false;
                // delete returns false when the cache refuses, which leaves the list and grid
                // untouched and shows a toast instead.
                if (cache.delete(data.get(position))) {
                    data.remove(position);
                    notifyItemRemoved(position);
                    // The alarm is rescheduled only after a delete that the cache accepted.
                    XNotificationScheduler.scheduleNext(context);
                } else {
                    Toast.makeText(context, R.string.reminders_delete_refused, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        // The clock text and the remaining-time text are both taken from the stored time on every
        // bind.
        NotificationTime notificationTime = data.get(position);
        holder.clock.setText(notificationTime.getClock());
        holder.left.setText(notificationTime.getDifString());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView clock;
        final TextView left;

        Holder(View itemView) {
            super(itemView);
            clock = itemView.findViewById(R.id.item_notification_time_clock);
            left = itemView.findViewById(R.id.item_notification_time_left);
        }
    }
}
