package bd.quantum.meditation.ui.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens. Tracks whether the screen is in the foreground.
 */
public class BaseActivity extends AppCompatActivity {

    private boolean isShowing = false;

    @Override
    protected void onResume() {
        super.onResume();
        isShowing = true;
    }

    @Override
    protected void onPause() {
        isShowing = false;
        super.onPause();
    }

    /**
     * True between onResume and onPause.
     */
    public boolean isActivityShowing() {
        return isShowing;
    }
}
