/*
 * Builds a two-level list of meditation categories and their meditations for
 * AnimatedExpandableListView. The constructor reads the category list from MeditationDatabase and
 * stores each category's meditation id list in a map keyed by category name. getChild and
 * getRealChildrenCount find the right list through the group's name, and each child Meditation is
 * fetched from the database by id when needed. Child rows show title, size and last-played text, a
 * star that toggles and saves the favorite flag, and a card that posts ActionOpenMeditationEvent.
 * Group rows show the name, a child count, an image loaded by Glide, and a cloud icon when any
 * child has a local file; tapping a group expands or collapses it with animation.
 */
package bd.quantum.meditation.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import bd.quantum.meditation.MeditationApplication;
import bd.quantum.meditation.R;
import bd.quantum.meditation.db.MeditationDatabase;
import bd.quantum.meditation.models.Events;
import bd.quantum.meditation.models.Meditation;
import bd.quantum.meditation.models.MeditationCategory;
import bd.quantum.meditation.ui.views.AnimatedExpandableListView;
import bd.quantum.meditation.utils.AssetUtils;
import bd.quantum.meditation.utils.ImageViewUtils;
import bd.quantum.meditation.utils.MeditationUtils;

import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MedExpandableListAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

    /**
     * Group order follows the database's category list, and group positions index into it.
     */
    private final List<MeditationCategory> meditationCategories;//list->Group names (Table names)
    /**
     * Keyed by category name: if two categories share a name, the later put in the constructor
     * replaces the earlier id list.
     */
    private final HashMap<String, List<Integer>> stringMeditationHashMap;//HashMap<category name, list<ID of Meditation(as child)>>
    private Context context;

    public MedExpandableListAdapter(Context context) {
        this.context = context;
        MeditationDatabase database = MeditationDatabase.getInstance();

        meditationCategories = database.getCategoryList();
        stringMeditationHashMap = new HashMap<>();

        // Loads every id list up front, one database call per category, so later lookups by group
        // only read the map.
        for (MeditationCategory category : meditationCategories) {
            List<Integer> idList = database.getIdListByCategoryId(category.getUid());
            stringMeditationHashMap.put(category.getName(), idList);
        }
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public Meditation getChild(int groupPosition, int childPosition) {

        //Get List of ID
        List<Integer> idList = stringMeditationHashMap.get(meditationCategories.get(groupPosition).getName());
        // childPosition indexes the category's id list; the id found there then selects the
        // Meditation from the database.
        int id = idList.get(childPosition);

        MeditationDatabase database = MeditationDatabase.getInstance();
        return database.getMeditation(id);
    }

    @Override
    public View getRealChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final Meditation med = getChild(groupPosition, childPosition);
        String childText = med.getTitle();

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_item, null);
        }

        TextView txtListChild = convertView.findViewById(R.id.textView_meditation_title);
        TextView txtFileSize = convertView.findViewById(R.id.textView_meditation_fileSize);

        txtFileSize.setText(med.getSimplifiedSize());

        txtListChild.setTypeface(AssetUtils.getInstance().solaimanLipiTypeface, Typeface.NORMAL);

        txtListChild.setText(childText);

        TextView txtLastPlayed = convertView.findViewById(R.id.textView_lastPlayed);
        txtLastPlayed.setText(med.getReadableLastPlayed());

        ImageView starImageView = new ImageView(this.context);
        RelativeLayout.LayoutParams relativeParamsImage = (RelativeLayout.LayoutParams) starImageView.getLayoutParams();

        if (relativeParamsImage == null)
            relativeParamsImage = new RelativeLayout.LayoutParams(32, 32);
        relativeParamsImage.height = 32;
        relativeParamsImage.width = 32;
        starImageView.setLayoutParams(relativeParamsImage);

        // Both star drawables are captured by the click listener below, so it can swap icons
        // without loading them again.
        final Drawable purpleStarDrawable = ContextCompat.getDrawable(context, R.drawable.ys);
        final Drawable grayStarDrawable = ContextCompat.getDrawable(context, R.drawable.bs);

        if (med.fav) {
            starImageView.setImageDrawable(purpleStarDrawable);
        } else {
            starImageView.setImageDrawable(grayStarDrawable);
        }
        RelativeLayout.LayoutParams relativeParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        relativeParams2.addRule(RelativeLayout.CENTER_VERTICAL);

        starImageView.setLayoutParams(relativeParams2);

        // The row's favorite button shows the purple star for a favorite and the gray star
        // otherwise.
        final ImageButton favButton = convertView.findViewById(R.id.meditation_favorite);
        if (med.fav) {
            favButton.setImageDrawable(purpleStarDrawable);
        } else {
            favButton.setImageDrawable(grayStarDrawable);
        }

        favButton.setOnClickListener(view -> {
            MeditationDatabase database = MeditationDatabase.getInstance();
            //Since it's clicked, toggle state, & apply animation on change
            med.fav = !med.fav;
            // The drawable is chosen from the already toggled flag: false to true picks purple,
            // true to false picks gray. The animated swap runs before the database write.
            Drawable drawable = purpleStarDrawable;
            if (!med.fav) {
                drawable = grayStarDrawable;
            }

            ImageViewUtils.ImageViewAnimatedChange(view.getContext(), favButton, drawable);
            // The save follows the new value: mark when now a favorite, unmark otherwise.
            if (med.fav) {
                //True: this item is now marked as our Favorite
                database.markMeditationAsFavorite(med);
            } else {
                //False: Not our favorite anymore
                database.unMarkMeditationAsFavorite(med);
            }
        });

        final ImageButton shareButton = convertView.findViewById(R.id.meditation_share);

        shareButton.setOnClickListener(view -> {
            MeditationApplication.shareMeditationAudio(view.getContext(), med);
        });

        ImageView lblListChildImageCloud = convertView.findViewById(R.id.lblListChildImageCloud);
        // The cloud icon and the share button both depend on localFileExists, so a meditation with
        // no local file shows neither.
        if (med.localFileExists()) {
            //Ignore for cloud files don't show cloud sign
            lblListChildImageCloud.setVisibility(View.VISIBLE);
        } else {
            lblListChildImageCloud.setVisibility(View.GONE);
        }

        if (med.localFileExists()) {
            //Ignore for cloud files don't show cloud sign
            shareButton.setVisibility(View.VISIBLE);
        } else {
            shareButton.setVisibility(View.GONE);
        }

        CardView cv = convertView.findViewById(R.id.item_card_view);
        cv.setOnClickListener(view -> {
            EventBus.getDefault().post(new Events.ActionOpenMeditationEvent(med));
        });
        return convertView;
    }


    @Override
    public int getRealChildrenCount(int groupPosition) {
        // The real child count is the size of the stored id list for the group's category name.
        List<Integer> idList = stringMeditationHashMap.get(meditationCategories.get(groupPosition).getName());
        return idList.size();
    }


    @Override
    public MeditationCategory getGroup(int groupPosition) {
        return this.meditationCategories.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.meditationCategories.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, so they do not survive changes to the data.
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {

        MeditationCategory category = getGroup(groupPosition);
        String groupTitle = getGroup(groupPosition).getName();
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_group, null);
        }
        TextView lblListHeader = convertView
                .findViewById(R.id.lblListHeader);
        TextView lblListGroupFooter = convertView.findViewById(R.id.lblListGroupFooter);

        lblListGroupFooter.setText("(" + String.valueOf(getChildrenCount(groupPosition)) + ")");


        lblListHeader.setTypeface(null, Typeface.BOLD);

        Typeface font = AssetUtils.getInstance().solaimanLipiTypeface;

        lblListHeader.setTypeface(font);
        lblListGroupFooter.setTypeface(font);

        // The footer ends up showing the getChildrenCount value passed through
        // MeditationUtils.getBanglaNumber, in parentheses; this replaces the text set a few lines
        // above.
        lblListGroupFooter.setText("(" + MeditationUtils.getBanglaNumber(String.valueOf(getChildrenCount(groupPosition))) + ")");

        lblListHeader.setText(groupTitle);
        ImageView lblListGroupImageCloud = convertView.findViewById(R.id.lblListGroupImageCloud);


        // Every child is loaded and tested, and the loop does not stop at the first match; e.g. a
        // group of three where only the second has a local file still checks all three and shows
        // the icon.
        boolean isLocalExists = false;
        int realChildrenCount = getRealChildrenCount(groupPosition);
        for (int childPosition = 0; childPosition < realChildrenCount; childPosition++) {
            Meditation meditation = getChild(groupPosition, childPosition);
            boolean localFileExists = meditation.localFileExists();
            if (localFileExists)
                isLocalExists = true;
        }
        if (isLocalExists) {
            lblListGroupImageCloud.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space in the layout, unlike GONE.
            lblListGroupImageCloud.setVisibility(View.INVISIBLE);

        }

        CardView cv = convertView.findViewById(R.id.group_item_card_view);
        cv.setOnClickListener(view -> {
            // parent is cast to AnimatedExpandableListView, so this click handler works only when
            // the adapter is used inside that view.
            AnimatedExpandableListView listView = (AnimatedExpandableListView) parent;

            if (listView.isGroupExpanded(groupPosition)) {
                listView.collapseGroupWithAnimation(groupPosition);
            } else {
                listView.expandGroupWithAnimation(groupPosition);
            }
        });

        ImageView img=convertView.findViewById(R.id.img);
        // Glide loads the category's image URL into img, with the request tied to that view.
        Glide.with(img).load(category.getImgUrl()).into(img);
        return convertView;
    }


    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are positions within their group, in line with hasStableIds returning false.
        return childPosition;
    }
}
