package bd.quantum.meditation.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

public class ImageViewUtils {
    private static final long FADE_MILLIS = 200;

    /**
     * Sets the drawable at once and fades it in, so the new image is in place even if the
     * animation never runs.
     */
    public static void ImageViewAnimatedChange(Context context, ImageView imageView, Drawable drawable) {
        imageView.setImageDrawable(drawable);
        Animation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(FADE_MILLIS);
        imageView.startAnimation(fadeIn);
    }
}
