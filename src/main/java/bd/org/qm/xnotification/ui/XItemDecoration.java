package bd.org.qm.xnotification.ui;

import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Even spacing around the cells of a grid with the given number of columns: the outer edges and
 * the gaps between cells are all spacingDp wide.
 */
public class XItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacingDp;
    private final int columns;

    public XItemDecoration(int spacingDp, int columns) {
        this.spacingDp = spacingDp;
        this.columns = columns;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacingDp,
                view.getResources().getDisplayMetrics());
        int position = parent.getChildAdapterPosition(view);
        // The span is assigned before the cell is measured, so it is known here.
        int column = ((StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
        outRect.left = spacing - column * spacing / columns;
        outRect.right = (column + 1) * spacing / columns;
        outRect.top = position < columns ? spacing : 0;
        outRect.bottom = spacing;
    }
}
