package bd.quantum.meditation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import bd.quantum.meditation.models.Meditation;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MeditationApplicationTest {

    @Test
    public void shareSendsTheLocalAudioThroughTheFileProvider() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        Meditation meditation = new Meditation(1, "calm");
        meditation.setFilename("calm_01.mp3");

        // no local file: nothing is shared
        MeditationApplication.shareMeditationAudio(activity, meditation);
        assertNull(shadow.getNextStartedActivity());

        // The file must be under files/audios, which the provider exposes as the /audios path
        // asserted below.
        File audio = new File(activity.getFilesDir(), "audios/" + meditation.generateLocalFileName());
        audio.getParentFile().mkdirs();
        // An empty file is enough; only its existence and path matter.
        audio.createNewFile();
        meditation.setLocalFileAbsPath(audio.getAbsolutePath());
        MeditationApplication.shareMeditationAudio(activity, meditation);

        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        // Tests the grant bit alone, since other flags may also be set.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("bd.quantum.meditation.provider", uri.getAuthority());
        assertEquals("/audios/" + audio.getName(), uri.getPath());
    }
}
