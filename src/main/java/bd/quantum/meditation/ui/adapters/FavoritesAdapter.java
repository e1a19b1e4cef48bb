/*
 * Shows the user's favorite meditations as a list. The constructor takes the favorite id list from
 * MeditationDatabase once, and each row fetches its Meditation by id when it is bound. getView
 * fills in the title, size and last-played text, and wires three controls: the star button toggles
 * the favorite flag and saves it through updateFavorite, the card posts an
 * ActionOpenMeditationEvent on the EventBus, and the share button calls MeditationApplication.
 * Toggling a star never changes meditationIdList, so the row stays until a new adapter is built.
 */
package bd.quantum.meditation.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import bd.quantum.meditation.MeditationApplication;
import bd.quantum.meditation.R;
import bd.quantum.meditation.db.MeditationDatabase;
import bd.quantum.meditation.models.Events;
import bd.quantum.meditation.models.Meditation;
import bd.quantum.meditation.utils.AssetUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class FavoritesAdapter extends BaseAdapter {
    private static final String TAG = FavoritesAdapter.class.getSimpleName();
    private final LayoutInflater inflater;
    /**
     * Holds the ids as they were at construction; getCount and getItem index into it, so valid
     * positions run from 0 to size minus 1.
     */
    public List<Integer> meditationIdList;

    public FavoritesAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.meditationIdList = MeditationDatabase.getInstance().getFavoriteList();
    }

    @Override
    public int getCount() {
        return meditationIdList.size();
    }

    @Override
    public Meditation getItem(int position) {
        // Each call asks the database for the Meditation with this id instead of keeping
        // Meditation objects in the adapter.
        int id = this.meditationIdList.get(position);
        return MeditationDatabase.getInstance().getMeditation(id);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so they shift if meditationIdList is changed from outside.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when one is given; only a null convertView inflates list_item.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item, null);
        }

        final Meditation meditation = getItem(position);
        String title = meditation.getTitle();

        final TextView textViewTitle = convertView.findViewById(R.id.textView_meditation_title);
        final TextView textViewDuration = convertView.findViewById(R.id.textView_meditation_fileSize);
        Typeface typeface = AssetUtils.getInstance().solaimanLipiTypeface;

        textViewTitle.setTypeface(typeface);
        textViewDuration.setText(meditation.getSimplifiedSize());
        textViewTitle.setText(title);

        TextView textViewLastPlayed = convertView.findViewById(R.id.textView_lastPlayed);
        textViewLastPlayed.setText(meditation.getReadableLastPlayed());

        final ImageButton favButton = convertView.findViewById(R.id.meditation_favorite);
        favButton.setImageDrawable(AssetUtils.getInstance().getFavoriteDrawable(meditation.fav));
        favButton.setOnClickListener(v -> {
            // The in-memory flag is flipped first, then saved, then the icon is redrawn from the
            // new value; e.g. fav true becomes false, unMarkMeditationAsFavorite runs, and the
            // not-favorite drawable is shown.
            meditation.fav = !meditation.fav;
            updateFavorite(meditation);
            favButton.setImageDrawable(AssetUtils.getInstance().getFavoriteDrawable(meditation.fav));
        });

        final CardView cardView = convertView.findViewById(R.id.item_card_view);
        cardView.setOnClickListener(view -> {
            EventBus.getDefault().post(new Events.ActionOpenMeditationEvent(meditation));
        });

        final ImageButton shareButton = convertView.findViewById(R.id.meditation_share);
        shareButton.setOnClickListener(view -> {
            MeditationApplication.shareMeditationAudio(view.getContext(), meditation);
        });

        //Local file is present only if it's true
        if (meditation.localFileExists()) {
            shareButton.setVisibility(View.VISIBLE);
        } else {
            shareButton.setVisibility(View.GONE);
        }

        // This uses the same localFileExists test as the share button, so the icon and the button
        // appear or hide together.
        ImageView lblListChildImageCloud = convertView.findViewById(R.id.lblListChildImageCloud);
        if (meditation.localFileExists()) {
            //Ignore for cloud files don't show cloud sign
            lblListChildImageCloud.setVisibility(View.VISIBLE);
        } else {
            lblListChildImageCloud.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Chooses mark or unmark from the flag the caller has already toggled, so it must run after
     * the flip.
     */
    private void updateFavorite(Meditation meditation) {
        if (meditation.fav) {
            //True: this item is now marked as our Favorite
            MeditationDatabase.getInstance().markMeditationAsFavorite(meditation);
        } else {
            //False: Not our favorite anymore
            MeditationDatabase.getInstance().unMarkMeditationAsFavorite(meditation);
        }
    }
}
