/*
 * Generic RecyclerView adapter set up through chained setters for the item layout, a bind
 * callback, a layout manager and a data list; attach then installs it on the RecyclerView. Each
 * bound row reaches the callback as a Consumable pairing its Holder with its list element, and
 * Holder can set text by view id. The layout resource, callback and dataset must be set before the
 * RecyclerView creates or binds rows.
 */
package bd.org.qm.libmeditation.ui;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import bd.org.qm.libmeditation.etc.TheConsumer;

import java.util.List;

public class SimpleAdapter<T> extends RecyclerView.Adapter<SimpleAdapter.Holder> {
    private static final String TAG = SimpleAdapter.class.getSimpleName();

    /**
     * Pairs a row's holder with its data item; only the adapter can create one, through the
     * private constructor.
     */
    public static class Consumable<T> {
        public final SimpleAdapter.Holder holder;
        public final T data;

        private Consumable(SimpleAdapter.Holder holder, T data) {
            this.holder = holder;
            this.data = data;
        }
    }

    private RecyclerView parent;
    /**
     * The list reference is stored as given, and this class makes no notify calls, so later
     * changes to it are not reported to the RecyclerView.
     */
    private List<T> dataset;
    private TheConsumer<Consumable<T>> consumer;
    private int itemResId;
    private LayoutInflater inflater;

    public SimpleAdapter(RecyclerView rv) {
        this.parent = rv;
        this.inflater = LayoutInflater.from(parent.getContext());
    }


    public SimpleAdapter<T> setItemLayout(int resId) {
        itemResId = resId;
        return this;
    }

    public SimpleAdapter<T> setBindListener(TheConsumer<Consumable<T>> consumer) {
        this.consumer = consumer;
        return this;
    }


    public SimpleAdapter<T> verticalLayout() {
        Log.e(TAG, "setting layout manager");
        parent.setLayoutManager(new LinearLayoutManager(parent.getContext(), RecyclerView.VERTICAL, false));
        return this;
    }

    public SimpleAdapter<T> horizontalLayout() {
        Log.e(TAG, "setting layout manager");
        parent.setLayoutManager(new LinearLayoutManager(parent.getContext(), RecyclerView.HORIZONTAL, false));
        return this;
    }


    /**
     * A staggered grid with a single span lays items out as one vertical column.
     */
    public SimpleAdapter<T> staggeredGriLayout() {
        parent.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        return this;
    }

    public SimpleAdapter<T> setDataset(List<T> dataset) {
        this.dataset = dataset;
        return this;
    }

    public void attach() {
        Log.e(TAG, "setting adapter");
        parent.setAdapter(this);
    }


    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false so the RecyclerView adds the view itself, while the
        // parent still supplies its layout params.
        return new Holder(inflater.inflate(itemResId, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        consumer.accept(new Consumable<>(holder, dataset.get(position)));
    }

    @Override
    public int getItemCount() {
        return dataset.size();
    }


    public static class Holder extends RecyclerView.ViewHolder {

        public Holder(@NonNull View itemView) {
            super(itemView);
        }

        /**
         * Looks the view up on every call and casts it, so the id must name a TextView inside the
         * row layout.
         */
        public void setText(int tvResId, String txt) {
            ((TextView) itemView.findViewById(tvResId)).setText(txt);
        }
    }
}
