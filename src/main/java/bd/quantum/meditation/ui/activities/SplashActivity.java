/*
 * Shows the launch screen with the app's version name, starts WebSyncService, and after about a
 * second of background waiting opens MainActivity and finishes. LauncherTask holds the activity
 * through a WeakReference and skips the hand-off if the activity is gone or already finishing, so
 * leaving the splash during the wait does not open the main screen.
 */
package bd.quantum.meditation.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import bd.quantum.meditation.R;
import bd.quantum.meditation.services.WebSyncService;

import java.lang.ref.WeakReference;

public class SplashActivity extends AppCompatActivity {
    private static final String TAG = SplashActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        TextView versionView = findViewById(R.id.textView_version);
        String version = getVersionName(this);
        if (version != null) {
            versionView.setText(version);
        } else {
            versionView.setText("");
        }

        // The task runs in the background, so the sync service starts right away rather than after
        // the one-second wait.
        new LauncherTask(this).execute();

        startService(new Intent(this, WebSyncService.class));
    }


    /**
     * Returns the app's version name, or an empty string if the package can't be found.
     */
    public static String getVersionName(Context context) {
        String version = "";
        try {
            // Flag 0 requests only the basic package info, which is enough for versionName.
            version = "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            Log.d(TAG, "Version : " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }


    private void onLauncherTaskFinished() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes the splash from the back stack, so pressing back in MainActivity does
        // not return here.
        finish();
    }

    /**
     * Waits a second, then opens the main screen.
     */
    private static class LauncherTask extends AsyncTask<Void, Void, Void> {

        /**
         * A weak reference lets the splash be collected during the wait; onPostExecute then finds
         * null and does nothing.
         */
        private WeakReference<SplashActivity> reference;

        LauncherTask(SplashActivity activity) {
            this.reference = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The wait is fixed at 1000 ms; if it is interrupted, the stack trace is printed
                // and the task still completes, so the hand-off happens early.
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            SplashActivity activity = reference.get();
            if (activity == null || activity.isFinishing())
                return;

            activity.onLauncherTaskFinished();
        }
    }
}
