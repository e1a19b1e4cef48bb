/*
 * Binds the notification_play_control layout to two typed fields, an image button and a text view,
 * under a RelativeLayout root. Callers either inflate the layout through one of the inflate
 * methods, which both finish in bind, or call bind on an existing root. bind checks the two
 * children in order and throws on the first one it cannot find, so any binding it returns has both
 * fields set.
 */
package bd.org.qm.libmeditation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import bd.org.qm.libmeditation.R;

public final class NotificationPlayControlBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton imageButtonPlayControl;

  @NonNull
  public final TextView textViewText;

  /**
   * Private so that the null checks in bind cannot be skipped.
   */
  private NotificationPlayControlBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton imageButtonPlayControl, @NonNull TextView textViewText) {
    this.rootView = rootView;
    this.imageButtonPlayControl = imageButtonPlayControl;
    this.textViewText = textViewText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationPlayControlBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the root is neither attached nor given layout parameters from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationPlayControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that the explicit addView below controls attaching; with
    // attachToParent true, parent must not be null.
    View root = inflater.inflate(R.layout.notification_play_control, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationPlayControlBinding bind(@NonNull View rootView) {
    // Leaves the block as soon as a required view is missing; id then names that view.
    int id;
    // id is updated before each lookup, so when the button is missing the message names
    // R.id.imageButton_playControl and the text view is never looked up.
    missingId: {
      id = R.id.imageButton_playControl;
      ImageButton imageButtonPlayControl = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonPlayControl == null) {
        break missingId;
      }

      id = R.id.textView_text;
      TextView textViewText = ViewBindings.findChildViewById(rootView, id);
      if (textViewText == null) {
        break missingId;
      }

      // Built only after both lookups succeed; the cast fails with ClassCastException if the root
      // is not a RelativeLayout.
      return new NotificationPlayControlBinding((RelativeLayout) rootView, imageButtonPlayControl,
          textViewText);
    }
    // Converts the numeric id of the failed lookup into a readable resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
