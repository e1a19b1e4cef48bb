/*
 * Binds the qm_meditation_homepage_activity layout, whose root is a LinearLayout rather than a
 * RelativeLayout, to typed fields for a back button, a tab layout and a view pager. Both inflate
 * methods build the layout and end in bind; bind can also be used on a root that was inflated
 * elsewhere. bind finds the three children in order and throws on the first one that is missing,
 * so any binding it returns has every field set.
 */
package bd.org.qm.libmeditation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import bd.org.qm.libmeditation.R;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

public final class QmMeditationHomepageActivityBinding implements ViewBinding {
  /**
   * Typed as LinearLayout to match the layout's root, which is also the type getRoot returns.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton back;

  @NonNull
  public final SmartTabLayout smartTabLayout;

  @NonNull
  public final ViewPager viewPager;

  /**
   * Private so that every instance has passed bind's lookups.
   */
  private QmMeditationHomepageActivityBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton back, @NonNull SmartTabLayout smartTabLayout,
      @NonNull ViewPager viewPager) {
    this.rootView = rootView;
    this.back = back;
    this.smartTabLayout = smartTabLayout;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QmMeditationHomepageActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is created unattached and without container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QmMeditationHomepageActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that attaching happens only through the explicit addView below,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.qm_meditation_homepage_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QmMeditationHomepageActivityBinding bind(@NonNull View rootView) {
    // Leaves the block as soon as a required view is missing; id then names that view.
    int id;
    // Lookups go back button, then tab layout, then pager; if the tab layout is missing, id
    // already holds R.id.smartTabLayout when the break happens, and the pager is never looked up.
    missingId: {
      id = R.id.back;
      ImageButton back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.smartTabLayout;
      SmartTabLayout smartTabLayout = ViewBindings.findChildViewById(rootView, id);
      if (smartTabLayout == null) {
        break missingId;
      }

      id = R.id.view_pager;
      ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The cast here is to LinearLayout, so a root of any other type throws ClassCastException.
      return new QmMeditationHomepageActivityBinding((LinearLayout) rootView, back, smartTabLayout,
          viewPager);
    }
    // Resolves the failing id to its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
