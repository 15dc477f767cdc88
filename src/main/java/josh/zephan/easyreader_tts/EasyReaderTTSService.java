package josh.zephan.easyreader_tts;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.widget.Button;

import java.util.Locale;

public class EasyReaderTTSService extends Service {
    NotificationCompat.Builder mBuilder;
    NotificationManager mNotificationManager;
    static Button stopButton;
    ClipboardManager clipBoard;
    private SharedPreferences settings;
    private float pitch;
    private float speed;

    TextToSpeech tts;

    public EasyReaderTTSService() {
    }

    //recieves data from the notification service
    private final BroadcastReceiver startReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            readSettings();
            tts.setPitch(pitch);
            tts.setSpeechRate(speed);
            //speaks the text currently in the clipboard
            tts.speak(getClip(), TextToSpeech.QUEUE_FLUSH, null, null);
        }
    };

    //recieves data from remote view stop button
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            tts.stop();
        }
    };

    @Override
    public void onCreate() {
        //registers the startReciever Intent filter to receive all the start messages
        registerReceiver(startReciever, new IntentFilter("StartReadingIntent"));
        //registers the configured broadcast receiver to stopReceiver by passing it in
        registerReceiver(stopReceiver, new IntentFilter(
                "MyRemoteViewsBroadcast"));
        //sets up the settings storage
        settings = getSharedPreferences("TTS_SETTINGS", MODE_PRIVATE);
        readSettings();

        //sets up the clipBoard
        clipBoard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        //checks for language support
        //checks for successful TTS Engine Initialization
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {

                    int result = tts.setLanguage(Locale.getDefault());

                    if (result == TextToSpeech.LANG_MISSING_DATA
                            || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.e("TTS", "This Language is not supported");
                    }

                } else {
                    Log.e("TTS", "Initilization Failed!");
                }

            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        //stop listening and speaking once the service is stopped
        unregisterReceiver(startReciever);
        unregisterReceiver(stopReceiver);
        tts.shutdown();
    }

    private void readSettings() {
        pitch = settings.getFloat("PITCH", 1);
        speed = settings.getFloat("SPEED", 1);
        if (pitch == 0) {
            pitch = .01f;
        }
        if (speed == 0) {
            speed = .01f;
        }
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
}
