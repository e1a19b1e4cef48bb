/*
 * createIntent packs a title, body and optional image Uri as extras under the three keys, and
 * onCreate reads them back under the same keys to fill the screen. With an image Uri, Glide loads
 * it into the image view; a null Uri hides the view so the layout closes the gap.
 */
package bd.quantum.meditation.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import bd.quantum.meditation.R;

import com.bumptech.glide.Glide;

/**
 * Shows one received message: its title, body and, when it has one, its image.
 */
public class RemoteMessageViewerActivity extends AppCompatActivity {
    /**
     * createIntent and onCreate both use these keys; renaming one side leaves the screen blank.
     */
    public static final String KEY_TITLE = "key_title";
    public static final String KEY_BODY = "key_body";
    public static final String KEY_IMAGE_URI = "key_image_uri";

    public static Intent createIntent(Context context, String title, String body, Uri imageUri) {
        Intent intent = new Intent(context, RemoteMessageViewerActivity.class);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_BODY, body);
        intent.putExtra(KEY_IMAGE_URI, imageUri);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_message_viewer);

        Intent intent = getIntent();
        ((TextView) findViewById(R.id.textView_message_title)).setText(intent.getStringExtra(KEY_TITLE));
        ((TextView) findViewById(R.id.textView_message_body)).setText(intent.getStringExtra(KEY_BODY));

        ImageView imageView = findViewById(R.id.imageView_message);
        // Uri is Parcelable, so it comes back through getParcelableExtra, and a null stored by
        // createIntent comes back as null.
        Uri imageUri = intent.getParcelableExtra(KEY_IMAGE_URI);
        if (imageUri != null) {
            Glide.with(imageView).load(imageUri).into(imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }
}
