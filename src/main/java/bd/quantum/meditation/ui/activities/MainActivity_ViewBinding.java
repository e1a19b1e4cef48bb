/*
 * Fills MainActivity's three @BindView fields by id from a source view, by default the window's
 * decor view, and unbind clears them again.
 */
package bd.quantum.meditation.ui.activities;

import android.view.View;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import bd.quantum.meditation.R;
import bd.quantum.meditation.ui.views.AnimatedExpandableListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has another type, and the quoted text
    // names the field in that error.
    target.expListView = Utils.findRequiredViewAsType(source, R.id.lvExp, "field 'expListView'", AnimatedExpandableListView.class);
    target.favListView = Utils.findRequiredViewAsType(source, R.id.listView_favourites_main_view, "field 'favListView'", ListView.class);
    target.drawer = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'drawer'", DrawerLayout.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // target is set to null after the first call, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.expListView = null;
    target.favListView = null;
    target.drawer = null;
  }
}
