/*
 * Adds fade animations to group expand and collapse when the list's adapter extends the nested
 * AnimatedExpandableListAdapter; with any other adapter, expanding is plain and only the collapse
 * fade applies. Expanding marks the group on the adapter so children drawn in the next 200 ms fade
 * in from transparent, then clears the mark. Collapsing fades the group's on-screen rows to
 * transparent and collapses only after the same delay, while collapsingGroups blocks a repeat
 * request for that group.
 */
package bd.quantum.meditation.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.HashSet;
import java.util.Set;

/**
 * An ExpandableListView whose children fade in when their group opens and fade out before it
 * closes.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    private static final long ANIMATION_DURATION = 200;

    /**
     * Groups with a delayed collapse pending; Set.add returning false is how a duplicate request
     * is detected.
     */
    private final Set<Integer> collapsingGroups = new HashSet<>();

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean expandGroupWithAnimation(int groupPosition) {
        final AnimatedExpandableListAdapter adapter = getAnimatedAdapter();
        if (adapter != null) {
            // Children drawn during the animation time fade in; later ones are drawn plainly.
            adapter.fadeInGroup = groupPosition;
            // Clearing the mark stops rows scrolled into view later from fading in again.
            postDelayed(() -> adapter.fadeInGroup = -1, ANIMATION_DURATION);
        }
        return expandGroup(groupPosition);
    }

    /**
     * Fades out the group's visible children, then collapses the group. A group that is already
     * closing is left alone.
     */
    public boolean collapseGroupWithAnimation(final int groupPosition) {
        if (!collapsingGroups.add(groupPosition)) {
            return false;
        }
        boolean anyVisible = false;
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            // Child index i of this view sits at flat position first + i, which is unpacked into
            // group and child.
            long packed = getExpandableListPosition(first + i);
            if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_CHILD
                    && getPackedPositionGroup(packed) == groupPosition) {
                getChildAt(i).animate().alpha(0f).setDuration(ANIMATION_DURATION);
                anyVisible = true;
            }
        }
        if (!anyVisible) {
            collapsingGroups.remove(groupPosition);
            // There is no row to fade, so the guard is lifted and the group collapses at once.
            return collapseGroup(groupPosition);
        }
        // The guard is removed first so the group can be collapsed again as soon as this runs. For
        // example, two calls for group 2 within 200 ms return true and then false, and the group
        // collapses once.
        postDelayed(() -> {
            collapsingGroups.remove(groupPosition);
            collapseGroup(groupPosition);
        }, ANIMATION_DURATION);
        return true;
    }

    private AnimatedExpandableListAdapter getAnimatedAdapter() {
        if (getExpandableListAdapter() instanceof AnimatedExpandableListAdapter) {
            return (AnimatedExpandableListAdapter) getExpandableListAdapter();
        }
        return null;
    }

    /**
     * Adapter for this view: subclasses give their children through getRealChildView and
     * getRealChildrenCount.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        /** Group whose children fade in the next time they are drawn, or -1. */
        private int fadeInGroup = -1;

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            // A recycled view may still hold a running fade or alpha 0 from a collapse; cancelling
            // the animation and setting alpha in both branches resets it.
            view.animate().cancel();
            if (groupPosition == fadeInGroup) {
                view.setAlpha(0f);
                view.animate().alpha(1f).setDuration(ANIMATION_DURATION);
            } else {
                view.setAlpha(1f);
            }
            return view;
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }
    }
}
