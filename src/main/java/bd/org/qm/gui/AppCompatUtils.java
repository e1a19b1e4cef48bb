/*
 * Static helpers that apply a drawable to a view, either as the background of a Button or as the
 * displayed image of an ImageButton.
 */
package bd.org.qm.gui;

import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.ImageButton;

public class AppCompatUtils {

    public static void setButtonBackground(Button button, Drawable blueGrayButtonDrawable) {
        button.setBackground(blueGrayButtonDrawable);
    }

    public static void setImageButtonSrc(ImageButton imageButton, Drawable drawable) {
        imageButton.setImageDrawable(drawable);
    }

}
