/*
 * Assigns MeditationActivity's @BindView fields from views found by id under a source view (by
 * default the window's decor view), and nulls them again in unbind. Each lookup is required, so a
 * missing id or a view of the wrong type fails at bind time, with the field name in the error
 * message.
 */
package bd.quantum.meditation.ui.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import bd.quantum.meditation.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import org.galrerio.gui.ProgressView;

public class MeditationActivity_ViewBinding implements Unbinder {
    private MeditationActivity target;

    public MeditationActivity_ViewBinding(MeditationActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public MeditationActivity_ViewBinding(MeditationActivity target, View source) {
        this.target = target;

        target.progressView = Utils.findRequiredViewAsType(source, R.id.pb, "field 'progressView'", ProgressView.class);
        target.textViewTitle = Utils.findRequiredViewAsType(source, R.id.textView_title, "field 'textViewTitle'", TextView.class);
        target.downloadInfoView = Utils.findRequiredView(source, R.id.downloadInfo, "field 'downloadInfoView'");
        target.img = Utils.findRequiredViewAsType(source, R.id.img, "field 'img'", ImageView.class);
    }

    @Override
    public void unbind() {
        MeditationActivity target = this.target;
        // unbind works only once; a second call finds target already null and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.progressView = null;
        target.textViewTitle = null;
        target.downloadInfoView = null;
        target.img = null;
    }
}
