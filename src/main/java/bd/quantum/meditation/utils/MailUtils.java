package bd.quantum.meditation.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MailUtils {

    /**
     * Opens a mail app chooser with the address, subject and body filled in.
     */
    public static void sendEmail(Context context, String name, String address, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(Intent.createChooser(intent, "Send mail to " + name));
    }
}
