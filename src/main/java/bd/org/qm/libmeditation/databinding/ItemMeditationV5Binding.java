/*
 * Gives typed access to the views of the item_meditation_v5 layout, whose root is a
 * RelativeLayout. The inflate overloads build the tree from that layout and hand it to bind; bind
 * can also be called directly on a view that was inflated elsewhere. bind looks up nine child
 * views by id, one after another, and stops at the first one it cannot find, throwing with that
 * view's resource name. Only when every lookup succeeds does it create the binding, whose fields
 * are then fixed for its lifetime.
 */
package bd.org.qm.libmeditation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import bd.org.qm.libmeditation.R;

public final class ItemMeditationV5Binding implements ViewBinding {
  /**
   * Private root, returned by getRoot; the child fields below are public and final.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CardView card;

  @NonNull
  public final ImageView img;

  @NonNull
  public final LinearLayout layoutOfflineInfo;

  @NonNull
  public final LinearLayout layoutTimelineInfo;

  @NonNull
  public final ImageView lblListChildImageCloud;

  @NonNull
  public final ImageView lblListChildImageHistory;

  @NonNull
  public final TextView textViewLastPlayed;

  @NonNull
  public final TextView textViewMeditationFileSize;

  @NonNull
  public final TextView title;

  /**
   * Private so that every instance passes through bind's null checks first.
   */
  private ItemMeditationV5Binding(@NonNull RelativeLayout rootView, @NonNull CardView card,
      @NonNull ImageView img, @NonNull LinearLayout layoutOfflineInfo,
      @NonNull LinearLayout layoutTimelineInfo, @NonNull ImageView lblListChildImageCloud,
      @NonNull ImageView lblListChildImageHistory, @NonNull TextView textViewLastPlayed,
      @NonNull TextView textViewMeditationFileSize, @NonNull TextView title) {
    this.rootView = rootView;
    this.card = card;
    this.img = img;
    this.layoutOfflineInfo = layoutOfflineInfo;
    this.layoutTimelineInfo = layoutTimelineInfo;
    this.lblListChildImageCloud = lblListChildImageCloud;
    this.lblListChildImageHistory = lblListChildImageHistory;
    this.textViewLastPlayed = textViewLastPlayed;
    this.textViewMeditationFileSize = textViewMeditationFileSize;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMeditationV5Binding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the caller decides later where the returned
    // root goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMeditationV5Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here even when attaching is wanted: parent only supplies layout
    // parameters, and the explicit addView below does the attaching. A true attachToParent with a
    // null parent fails at addView.
    View root = inflater.inflate(R.layout.item_meditation_v5, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Attaching happens before this call, so a bind failure leaves root inside parent.
    return bind(root);
  }

  @NonNull
  public static ItemMeditationV5Binding bind(@NonNull View rootView) {
    // Leaves the block as soon as a required view is missing; id then names that view.
    int id;
    // The lookups run in a fixed order, and id always holds the last one tried; if, for example,
    // the card and image are found but the offline-info layout is not, the loop breaks at the
    // third lookup and the error reports R.id.layout_offline_info.
    missingId: {
      id = R.id.card;
      CardView card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }

      id = R.id.img;
      ImageView img = ViewBindings.findChildViewById(rootView, id);
      if (img == null) {
        break missingId;
      }

      id = R.id.layout_offline_info;
      LinearLayout layoutOfflineInfo = ViewBindings.findChildViewById(rootView, id);
      if (layoutOfflineInfo == null) {
        break missingId;
      }

      id = R.id.layout_timeline_info;
      LinearLayout layoutTimelineInfo = ViewBindings.findChildViewById(rootView, id);
      if (layoutTimelineInfo == null) {
        break missingId;
      }

      id = R.id.lblListChildImageCloud;
      ImageView lblListChildImageCloud = ViewBindings.findChildViewById(rootView, id);
      if (lblListChildImageCloud == null) {
        break missingId;
      }

      id = R.id.lblListChildImageHistory;
      ImageView lblListChildImageHistory = ViewBindings.findChildViewById(rootView, id);
      if (lblListChildImageHistory == null) {
        break missingId;
      }

      id = R.id.textView_lastPlayed;
      TextView textViewLastPlayed = ViewBindings.findChildViewById(rootView, id);
      if (textViewLastPlayed == null) {
        break missingId;
      }

      id = R.id.textView_meditation_fileSize;
      TextView textViewMeditationFileSize = ViewBindings.findChildViewById(rootView, id);
      if (textViewMeditationFileSize == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only after all nine lookups found a view; the cast throws ClassCastException if
      // the layout's root is not a RelativeLayout.
      return new ItemMeditationV5Binding((RelativeLayout) rootView, card, img, layoutOfflineInfo,
          layoutTimelineInfo, lblListChildImageCloud, lblListChildImageHistory, textViewLastPlayed,
          textViewMeditationFileSize, title);
    }
    // Converts the failing numeric id into its package:type/entry resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing keeps bind's @NonNull contract; callers never receive a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
