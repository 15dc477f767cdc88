package josh.zephan.easyreader_tts;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.Toast;

public class NotificationService extends Service {
    NotificationCompat.Builder mBuilder;
    NotificationManager mNotificationManager;
    static Button stopButton;
    ClipboardManager clipBoard;
    private SharedPreferences settings;
    private ClipboardManager.OnPrimaryClipChangedListener clipListener;
    private BroadcastReceiver stopReceiver;

    public NotificationService() {
    }

    @Override
    public void onCreate() {
        //by starting the other service we do not need to start it from
        // our event to speak the text
        Intent resultIntent = new Intent(this, EasyReaderTTSService.class);
        startService(resultIntent);
        //opens the settings storage
        settings = getSharedPreferences("TTS_SETTINGS", MODE_PRIVATE);

        //sets up the clipBoard
        clipBoard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        //sets up the notification and adds the clipBoardListner
        createNotification();
        clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
            @Override
            public void onPrimaryClipChanged() {
                createNotification();
            }
        };
        clipBoard.addPrimaryClipChangedListener(clipListener);
    }

    public void initButton(Activity activity) {
        stopButton = (Button) activity.findViewById(R.id.stop_button);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        //stop reposting the notification once the service is stopped
        if (clipListener != null) {
            clipBoard.removePrimaryClipChangedListener(clipListener);
        }
        unregisterReceiver(stopReceiver);
        mNotificationManager.cancel(1);
        Toast.makeText(getApplicationContext(), "EasyReader Stopped", Toast.LENGTH_SHORT).show();
    }

    //gets value out of clipboard
    private String getClip() {
        String clip = "You have nothing in your clipboard.";
        try {
            ClipData.Item item = clipBoard.getPrimaryClip().getItemAt(0);
            clip = item.getText().toString();
        } catch (NullPointerException e) {

        }
        return clip;
    }

    //displays notification with remoteViews and sets up on click methods
    protected void createNotification() {
        /*****************************************************************
         ** The android.app.PendingIntent class is a description of an
         ** Intent and target action to perform with it.
         ** So we create a simple intent
         *****************************************************************/
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_layout);
        contentView.setImageViewResource(R.id.image, R.mipmap.ic_launcher);
        contentView.setTextViewText(R.id.title, "EasyRead");
        contentView.setTextViewText(R.id.text, getClip());
        //recieves changes from stopButton, registered once while the service runs
        if (stopReceiver == null) {
            stopReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                }
            };
            registerReceiver(stopReceiver, new IntentFilter("MyRemoteViewsBroadcast"));
        }

        //set on click listener
        Intent buttonIntent = new Intent("MyRemoteViewsBroadcast");
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, buttonIntent, 0);
        contentView.setOnClickPendingIntent(R.id.stop_button, pi);


        /*****************************************************************
         ** setContent(contentView) sets the content of the notification
         ** to our created remote views.
         *****************************************************************/
        if (settings.getBoolean("HEADSUP", false)) {
            mBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContent(contentView)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.heads_up));
        } else {
            mBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContent(contentView)
                    .setPriority(NotificationCompat.PRIORITY_MAX);
        }

        //broadcasts to the EasyReaderTTSService
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        Intent startIntent = new Intent("StartReadingIntent");

        PendingIntent startReadingPendingIntent =
                PendingIntent.getBroadcast(this, 4, startIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent resultPendingIntent =
                PendingIntent.getService(this, 0, startIntent, 0);

        stackBuilder.addNextIntent(startIntent);

        mBuilder.setContentIntent(startReadingPendingIntent);
        mBuilder.setOngoing(true);
        mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(1, mBuilder.build());
    }
}
