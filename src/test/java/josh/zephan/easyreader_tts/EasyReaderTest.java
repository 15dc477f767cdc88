/*
 * Robolectric tests drive the whole app: each test launches MainActivity, then builds the
 * notification and reading services from the start requests the activity queued, taken in the
 * order it made them. Settings are checked in the "TTS_SETTINGS" shared preferences and by
 * launching again, which shows saved values coming back into the views. The notification is looked
 * up by id 1, and its content view is inflated to read the text it shows. Speech is checked on the
 * reading service's tts field through its shadow.
 */
package josh.zephan.easyreader_tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EasyReaderTest {
    /**
     * the shadow of this application records every started and stopped service and every
     * registered receiver, which the helpers and tests query
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * reassigned by each launch(), so after several launches these point at the services from the
     * latest one
     */
    private ServiceController<NotificationService> notifications;
    private ServiceController<EasyReaderTTSService> reader;

    //launches MainActivity from the manifest's launcher entry, then starts the services it asks for
    private MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs the activity through create, start and resume, and the service starts it
        // queues are consumed right after, notification service first
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        notifications = start(NotificationService.class);
        reader = start(EasyReaderTTSService.class);
        return activity;
    }

    private <T extends Service> ServiceController<T> start(Class<T> service) {
        // pops the oldest queued start request, so calls must follow the order the activity
        // started the services or the class name check fails
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        // create() only runs onCreate, with the same intent the app sent
        return Robolectric.buildService(service, intent).create();
    }

    private Notification notification() {
        // 1 is the id the service posts under; after it is cancelled this returns null, which the
        // stop test checks
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private void copy(String text) {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // setting the primary clip fires the clipboard listeners, and the notification text
        // follows from that
        clipboard.setPrimaryClip(ClipData.newPlainText("copied", text));
    }

    private String shown(int id) {
        // inflates the remote views again on every call, so it reflects the latest posted
        // notification
        return ((TextView) notification().contentView.apply(app, null).findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsTheScreenWithFirstStartSettingsAndStartsBothServices() {
        MainActivity activity = launch();
        assertNotNull(activity.getSupportActionBar());
        // the bars hold pitch and speed times 100, so progress 100 is shown as 1.00x
        assertEquals("Pitch (1.00x)", ((TextView) activity.findViewById(R.id.pitchTextView)).getText().toString());
        assertEquals("Speed (1.00x)", ((TextView) activity.findViewById(R.id.speedTextView)).getText().toString());
        assertEquals(100, ((SeekBar) activity.findViewById(R.id.pitchSeekBar)).getProgress());
        assertEquals(100, ((SeekBar) activity.findViewById(R.id.speedSeekBar)).getProgress());
        assertFalse(((Switch) activity.findViewById(R.id.headsUp_Switch)).isChecked());
        assertNotNull(activity.findViewById(R.id.bottom_navigation));
    }

    @Test
    public void pitchSeekBarShowsAndSavesThePitchWhichComesBackOnTheNextStart() {
        ((SeekBar) launch().findViewById(R.id.pitchSeekBar)).setProgress(150);
        // progress 150 is saved as 150 / 100 = 1.5; the default 0 makes a missing key fail
        assertEquals(1.5f, app.getSharedPreferences("TTS_SETTINGS", Context.MODE_PRIVATE).getFloat("PITCH", 0), 0);
        MainActivity again = launch();
        assertEquals("Pitch (1.50x)", ((TextView) again.findViewById(R.id.pitchTextView)).getText().toString());
        assertEquals(150, ((SeekBar) again.findViewById(R.id.pitchSeekBar)).getProgress());
        ((SeekBar) again.findViewById(R.id.pitchSeekBar)).setProgress(53);
        // 53 is saved as 0.53 and read back as 53, so the float round trip loses no step
        assertEquals(53, ((SeekBar) launch().findViewById(R.id.pitchSeekBar)).getProgress());
    }

    @Test
    public void speedSeekBarShowsAndSavesTheSpeed() {
        MainActivity activity = launch();
        ((SeekBar) activity.findViewById(R.id.speedSeekBar)).setProgress(75);
        // progress 75 shows as 0.75x
        assertEquals("Speed (0.75x)", ((TextView) activity.findViewById(R.id.speedTextView)).getText().toString());
        assertEquals(0.75f, app.getSharedPreferences("TTS_SETTINGS", Context.MODE_PRIVATE).getFloat("SPEED", 0), 0);
        ((SeekBar) activity.findViewById(R.id.speedSeekBar)).setProgress(53);
        assertEquals(53, ((SeekBar) launch().findViewById(R.id.speedSeekBar)).getProgress());
    }

    @Test
    public void headsUpSwitchIsSavedAndAddsTheSoundToTheNotification() {
        Switch headsUp = (Switch) launch().findViewById(R.id.headsUp_Switch);
        // the switch starts off, so the first notification has no sound
        assertNull(notification().sound);
        headsUp.performClick();
        assertTrue(app.getSharedPreferences("TTS_SETTINGS", Context.MODE_PRIVATE).getBoolean("HEADSUP", false));
        // copying makes the notification post again, and only then does it pick up the new setting
        copy("news");
        assertEquals(Uri.parse("android.resource://josh.zephan.easyreader_tts/" + R.raw.heads_up), notification().sound);
        assertTrue(((Switch) launch().findViewById(R.id.headsUp_Switch)).isChecked());
    }

    @Test
    public void stopEndsBothServicesAndStartStartsThemAgain() {
        BottomNavigationView navigation = (BottomNavigationView) launch().findViewById(R.id.bottom_navigation);
        // runs the navigation listener as a tap on the stop item would
        navigation.getMenu().performIdentifierAction(R.id.navigation_stop, 0);
        // both services are stopped, notification service first
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(EasyReaderTTSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // a stop request is only recorded here, so destroying the controllers runs onDestroy,
        // which must cancel the notification, show the toast, shut down speech and drop the
        // receivers
        notifications.destroy();
        reader.destroy();
        assertNull(notification());
        assertEquals("EasyReader Stopped", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(reader.get().tts).isShutdown());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("StartReadingIntent")).isEmpty());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("MyRemoteViewsBroadcast")).isEmpty());

        // the new services are not kept in the fields, which still hold the destroyed ones
        navigation.getMenu().performIdentifierAction(R.id.navigation_start, 0);
        start(NotificationService.class);
        start(EasyReaderTTSService.class);
        assertNotNull(notification());
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("StartReadingIntent")).size());
    }

    @Test
    public void howToOpensTheHelpDialog() {
        MainActivity activity = launch();
        //the item as the action bar shows it
        assertTrue(activity.getWindow().getDecorView().findViewById(R.id.how_to_menu_button).performClick());
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("How To", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(app.getString(R.string.help_text), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void notificationShowsTheClipboardAndFollowsItsChanges() {
        launch();
        Notification notification = notification();
        // marked ongoing so the user cannot swipe it away
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.drawable.notification_icon, notification.getSmallIcon().getResId());
        View content = notification.contentView.apply(app, null);
        assertNotNull(((ImageView) content.findViewById(R.id.image)).getDrawable());
        assertEquals("EasyRead", shown(R.id.title));
        // with an empty clipboard the text is a fixed message
        assertEquals("You have nothing in your clipboard.", shown(R.id.text));
        copy("Read me aloud");
        assertEquals("Read me aloud", shown(R.id.text));
        //one receiver of the stop button for each service, however often the notification is posted
        assertEquals(2, shadowOf(app).getReceiversForIntent(new Intent("MyRemoteViewsBroadcast")).size());
    }

    @Test
    public void tappingTheNotificationReadsTheClipboardAtTheSavedPitchAndSpeed() throws Exception {
        MainActivity activity = launch();
        ((SeekBar) activity.findViewById(R.id.pitchSeekBar)).setProgress(150);
        ((SeekBar) activity.findViewById(R.id.speedSeekBar)).setProgress(0);
        copy("Read me aloud");
        // sending the content intent and idling the main looper delivers the read request to the
        // reading service
        notification().contentIntent.send();
        ShadowLooper.idleMainLooper();
        TextToSpeech tts = reader.get().tts;
        assertEquals("Read me aloud", shadowOf(tts).getLastSpokenText());
        // TextToSpeech keeps these params in a private field, so they are read by reflection
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        // TextToSpeech stores pitch and rate times 100, so 150 is pitch 1.5 and 1 is a rate of
        // 0.01, not the 0 the speed bar was set to
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
        assertEquals(1, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
    }

    @Test
    public void notificationStopButtonStopsTheSpeech() throws Exception {
        launch();
        notification().contentIntent.send();
        ShadowLooper.idleMainLooper();
        // speech has to be running first, otherwise the stop check proves nothing
        assertFalse(shadowOf(reader.get().tts).isStopped());
        // clicking the inflated stop button sends its pending broadcast, which the looper then
        // delivers
        notification().contentView.apply(app, null).findViewById(R.id.stop_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(reader.get().tts).isStopped());
    }
}
