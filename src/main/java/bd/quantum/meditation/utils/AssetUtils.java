package bd.quantum.meditation.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import bd.quantum.meditation.R;

/**
 * Shared assets: the Bangla typeface and the two favourite star drawables.
 */
public class AssetUtils {
    private static AssetUtils instance;

    public final Typeface solaimanLipiTypeface;
    private final Context context;

    public static void initInstance(Context context) {
        if (instance == null) {
            instance = new AssetUtils(context.getApplicationContext());
        }
    }

    /**
     * Returns null until initInstance has run.
     */
    public static AssetUtils getInstance() {
        return instance;
    }

    private AssetUtils(Context context) {
        this.context = context;
        solaimanLipiTypeface = ResourcesCompat.getFont(context, R.font.solaiman_lipi);
    }

    /**
     * The filled star (ys) for a favourite, the plain one (bs) otherwise.
     */
    public Drawable getFavoriteDrawable(boolean favorite) {
        return ContextCompat.getDrawable(context, favorite ? R.drawable.ys : R.drawable.bs);
    }
}
