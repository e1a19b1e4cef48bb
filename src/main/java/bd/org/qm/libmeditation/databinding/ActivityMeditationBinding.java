/*
 * Wraps the views of the activity_meditation layout so callers reach them through typed final
 * fields instead of repeated lookups. Callers get an instance from one of the two inflate methods,
 * which build the view tree, or from bind when the tree already exists; inflate always ends by
 * calling bind. bind looks up ten child views by id in a fixed order and either returns a binding
 * holding all of them or throws, naming the first id it could not find. Every field is assigned
 * once in the private constructor and never changes afterwards.
 */
package bd.org.qm.libmeditation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import bd.org.qm.libmeditation.R;

import org.galrerio.gui.ProgressView;
import org.galrerio.particles.graphiclib.ParticleView;

public final class ActivityMeditationBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot, which returns it typed as the layout's root
   * RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton buttonPlay;

  @NonNull
  public final LinearLayout downloadInfo;

  @NonNull
  public final ImageView img;

  @NonNull
  public final LinearLayout mediaInfoHolder;

  @NonNull
  public final ParticleView particleView;

  @NonNull
  public final ProgressView pb;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final TextView textTimeElapsed;

  @NonNull
  public final TextView textTimeRemaining;

  @NonNull
  public final TextView textViewTitle;

  /**
   * Private so that instances come only from bind, which has already checked every argument for
   * null.
   */
  private ActivityMeditationBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton buttonPlay, @NonNull LinearLayout downloadInfo, @NonNull ImageView img,
      @NonNull LinearLayout mediaInfoHolder, @NonNull ParticleView particleView,
      @NonNull ProgressView pb, @NonNull SeekBar seekBar, @NonNull TextView textTimeElapsed,
      @NonNull TextView textTimeRemaining, @NonNull TextView textViewTitle) {
    this.rootView = rootView;
    this.buttonPlay = buttonPlay;
    this.downloadInfo = downloadInfo;
    this.img = img;
    this.mediaInfoHolder = mediaInfoHolder;
    this.particleView = particleView;
    this.pb = pb;
    this.seekBar = seekBar;
    this.textTimeElapsed = textTimeElapsed;
    this.textTimeRemaining = textTimeRemaining;
    this.textViewTitle = textViewTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMeditationBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means the root gets no layout parameters from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMeditationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout parameters from parent
    // without attaching; attaching, when asked for, happens on the next lines. With attachToParent
    // true, parent must be non-null or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_meditation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // The lookup runs after attaching, so if bind throws, root has already been added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityMeditationBinding bind(@NonNull View rootView) {
    // Leaves the block as soon as a required view is missing; id then names that view.
    int id;
    // Each id is stored before its lookup, so after an early break id holds the one that failed;
    // for example, if the seek bar is absent, the first six lookups succeed, the seventh breaks,
    // and the message names R.id.seekBar.
    missingId: {
      id = R.id.button_play;
      ImageButton buttonPlay = ViewBindings.findChildViewById(rootView, id);
      if (buttonPlay == null) {
        break missingId;
      }

      id = R.id.downloadInfo;
      LinearLayout downloadInfo = ViewBindings.findChildViewById(rootView, id);
      if (downloadInfo == null) {
        break missingId;
      }

      id = R.id.img;
      ImageView img = ViewBindings.findChildViewById(rootView, id);
      if (img == null) {
        break missingId;
      }

      id = R.id.mediaInfoHolder;
      LinearLayout mediaInfoHolder = ViewBindings.findChildViewById(rootView, id);
      if (mediaInfoHolder == null) {
        break missingId;
      }

      id = R.id.particle_view;
      ParticleView particleView = ViewBindings.findChildViewById(rootView, id);
      if (particleView == null) {
        break missingId;
      }

      id = R.id.pb;
      ProgressView pb = ViewBindings.findChildViewById(rootView, id);
      if (pb == null) {
        break missingId;
      }

      id = R.id.seekBar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.text_time_elapsed;
      TextView textTimeElapsed = ViewBindings.findChildViewById(rootView, id);
      if (textTimeElapsed == null) {
        break missingId;
      }

      id = R.id.text_time_remaining;
      TextView textTimeRemaining = ViewBindings.findChildViewById(rootView, id);
      if (textTimeRemaining == null) {
        break missingId;
      }

      id = R.id.textView_title;
      TextView textViewTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeeded; the cast requires the layout root to be a
      // RelativeLayout and throws ClassCastException otherwise.
      return new ActivityMeditationBinding((RelativeLayout) rootView, buttonPlay, downloadInfo,
          img, mediaInfoHolder, particleView, pb, seekBar, textTimeElapsed, textTimeRemaining,
          textViewTitle);
    }
    // getResourceName turns the numeric id into its full package:type/entry name, so the message
    // is readable rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here, rather than returning null, keeps the @NonNull promise made by bind and by
    // both inflate methods.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
