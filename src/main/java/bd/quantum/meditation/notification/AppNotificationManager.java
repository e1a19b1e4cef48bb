/*
 * Builds the media-control notification for whatever MeditationPlayer holds and registers the
 * low-importance channel it posts to. Callers get an instance through with, call
 * createNotificationChannels before posting on Android O and later, and rebuild the notification
 * whenever the play state changes. Its button broadcasts a play or pause action, and swiping it
 * away broadcasts the clear action; these are the actions RemotePlayActionReceiver switches on.
 */
package bd.quantum.meditation.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import bd.quantum.meditation.R;
import bd.quantum.meditation.db.MeditationDatabase;
import bd.quantum.meditation.models.Meditation;
import bd.quantum.meditation.services.MeditationPlayer;
import bd.quantum.meditation.ui.activities.MeditationActivity;

import java.io.File;

public class AppNotificationManager {

    final Context context;

    private AppNotificationManager(Context context){
        this.context = context;
    }

    public static AppNotificationManager with(Context context){
        return new AppNotificationManager(context);
    }

    /**
     * The receiver's switch compares against these exact strings, so a change here must be matched
     * there.
     */
    public final static String INTENT_ACTION_PLAY = "bd.quantum.meditation.ACTION_PLAY";
    public final static String INTENT_ACTION_CLEAR = "bd.quantum.meditation.ACTION_CLEAR";
    public final static String INTENT_ACTION_PAUSE = "bd.quantum.meditation.ACTION_PAUSE";

    /**
     * Only registers "play_channel" on Android O and later, where a notification without a
     * registered channel is not shown; earlier versions need no channel and skip this.
     */
    public void createNotificationChannels(){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O){
            NotificationChannel playChannel = new NotificationChannel("play_channel",
                    context.getString(R.string.play_control),NotificationManager.IMPORTANCE_LOW);
            if(notificationManager!=null)
                notificationManager.createNotificationChannel(playChannel);
        }
    }

    public Notification createPlayControlNotification(MeditationPlayer meditationPlayer){

        // Returns null when nothing is loaded, so callers must check before posting.
        if(meditationPlayer.getMediaUri() == null) return null;

        int button_image;
        boolean isPlaying = meditationPlayer.isPlaying();
        Uri filepath = meditationPlayer.getMediaUri();
        RemoteViews playControlView = new RemoteViews(context.getPackageName(), R.layout.notification_play_control);
        // The icon shows the action the button will take, not the current state: pause while
        // playing, play while paused.
        button_image = isPlaying ? R.drawable.vector_pause_black_24px : R.drawable.vector_play_arrow_black_24px;
        playControlView.setImageViewResource(R.id.imageButton_playControl, button_image);
        // The title comes from the first source that knows the path: the app's database, then the
        // library's, then the bare file name; for "/storage/med/morning.mp3" with no database
        // entry the text is "morning.mp3".
        int meditationId = MeditationDatabase.getInstance()
                .getMeditationIdByLocalLocation(filepath.getPath());
        Meditation meditation = MeditationDatabase.getInstance().getMeditation(meditationId);
        // A path the app's store lacks may be a meditation of the library, once a host has
        // initialised it. Its screen reopens the playing meditation when started without an extra.
        bd.org.qm.libmeditation.models.Meditation libMeditation = meditation == null
                && bd.org.qm.libmeditation.db.MeditationDatabase.getInstance() != null
                ? bd.org.qm.libmeditation.db.MeditationDatabase.getMeditation(bd.org.qm.libmeditation.db
                        .MeditationDatabase.getMeditationUidByAudioPath(filepath.getPath())) : null;
        String defaultTitle = new File(filepath.getPath()).getName();
        String text = meditation!=null?meditation.getTitle()
                :libMeditation!=null?libMeditation.getTitle():defaultTitle;
        playControlView.setTextViewText(R.id.textView_text,text);

        int requestCode = 0;
        // The same check picks the activity, so a library meditation opens the library's screen
        // and everything else opens the app's own.
        Intent openMeditations = new Intent(context,libMeditation!=null
                ?bd.org.qm.libmeditation.ui.MeditationActivity.class:MeditationActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context,requestCode,openMeditations
                ,0);

        requestCode = 0;
        String intentAction = !isPlaying ? INTENT_ACTION_PLAY : INTENT_ACTION_PAUSE;
        Intent actionIntent = new Intent(intentAction);
        PendingIntent playControlIntent = PendingIntent.getBroadcast(context,requestCode,
                actionIntent,0);
        playControlView.setOnClickPendingIntent(R.id.imageButton_playControl,playControlIntent);

        Intent deleteIntent = new Intent(INTENT_ACTION_CLEAR);
        PendingIntent notificationClearIntent = PendingIntent.getBroadcast(context,1,deleteIntent,0);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context
                ,"play_channel");
        notification.setSmallIcon(R.drawable.vector_play_arrow_black_24px);
        notification.setContent(playControlView);
        notification.setContentIntent(contentIntent);
        notification.setDeleteIntent(notificationClearIntent);
        // Ongoing only while playing, so the user can swipe it away only when paused, and that
        // swipe fires the CLEAR delete intent.
        notification.setOngoing(isPlaying);

        return notification.build();
    }
}
