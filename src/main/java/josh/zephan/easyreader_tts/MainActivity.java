/*
 * Provides the settings screen and the start and stop controls for the two reading services. On
 * creation it starts NotificationService, which in turn starts EasyReaderTTSService. It then loads
 * the saved values into the views and attaches listeners. The seek bars and the switch write to
 * the shared "TTS_SETTINGS" preferences that both services open. EasyReaderTTSService reads PITCH
 * and SPEED on every start broadcast, while NotificationService reads HEADSUP each time it
 * rebuilds its notification. Changes here therefore take effect on the next read-aloud or the next
 * clipboard change, with no direct call into either service.
 */
package josh.zephan.easyreader_tts;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {

    private SeekBar pitchSeekBar;
    private SeekBar speedSeekBar;
    private TextView pitchTextView;
    private TextView speedTextView;
    private Switch headsUpSwitch;
    private SharedPreferences settings;
    private SharedPreferences.Editor settingsEditor;

    private BottomNavigationView bottomNavigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //starts up the Notification Service
        Intent serviceIntent = new Intent(getApplicationContext(), NotificationService.class);
        // NotificationService starts EasyReaderTTSService from its onCreate, so opening the screen
        // gets both running without the start button.
        startService(serviceIntent);

        //opens the settings storage
        settings = getSharedPreferences("TTS_SETTINGS", MODE_PRIVATE);


        bottomNavigation = (BottomNavigationView) findViewById(R.id.bottom_navigation);

        pitchSeekBar = (SeekBar) findViewById(R.id.pitchSeekBar);
        speedSeekBar = (SeekBar) findViewById(R.id.speedSeekBar);
        pitchTextView = (TextView) findViewById(R.id.pitchTextView);
        speedTextView = (TextView) findViewById(R.id.speedTextView);
        headsUpSwitch = (Switch) findViewById(R.id.headsUp_Switch);

        // Must follow the findViewById calls, since it writes into those views. It also runs
        // before the listeners are attached, so the setProgress and setChecked calls here do not
        // write the restored values back to storage.
        restoreSettings();
        //sets listeners for the bottom navation buttons to start and stop the services
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                int id = item.getItemId();

                Intent serviceIntent = new Intent(getApplicationContext(), NotificationService.class);
                Intent secondServiceIntent = new Intent(getApplicationContext(), EasyReaderTTSService.class);

                switch (id) {
                    case (R.id.navigation_start):
                        startService(serviceIntent);
                        startService(secondServiceIntent);
                        break;
                    case (R.id.navigation_stop):
                        // Stopping NotificationService cancels notification 1 and removes its
                        // clipboard listener. Stopping EasyReaderTTSService unregisters both
                        // broadcast receivers and shuts down the speech engine.
                        stopService(serviceIntent);
                        stopService(secondServiceIntent);
                        break;
                }
                // Returning true for any item, including unhandled ids, marks the tapped item as
                // selected.
                return true;
            }
        });

        //listens for a change in the seekBar values
        pitchSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bar position is hundredths of the rate, so progress 150 stores 1.5f.
                // Progress 0 stores 0, which EasyReaderTTSService's readSettings turns into 0.01
                // before use.
                float pitch = (float) progress / 100;
                pitchTextView.setText("Pitch (" + String.format("%.2f", pitch) + "x)");
                settingsEditor = settings.edit();
                settingsEditor.putFloat("PITCH", pitch);
                // commit writes synchronously, so a start broadcast that arrives right after a
                // drag reads the new value.
                settingsEditor.commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float speed = (float) progress / 100;
                speedTextView.setText("Speed (" + String.format("%.2f", speed) + "x)");
                settingsEditor = settings.edit();
                settingsEditor.putFloat("SPEED", speed);
                settingsEditor.commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        headsUpSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settingsEditor = settings.edit();
                // NotificationService reads this only when it builds the notification, so a change
                // first applies after the next clipboard change or service restart.
                settingsEditor.putBoolean("HEADSUP", isChecked);
                settingsEditor.commit();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.action_bar, menu);
        return true;
    }

    /*displays information on how to use the application
        when the how to button is clicked*/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case (R.id.how_to_menu_button):
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);

                alertDialogBuilder
                        .setTitle("How To")
                        .setMessage(R.string.help_text);
                final AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();
                // Returning true consumes the menu event, so the superclass never sees the how-to
                // item.
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void restoreSettings() {
        float pitch = settings.getFloat("PITCH", 1);
        // The default 1 gives progress 100. Math.round undoes float error from the earlier
        // division: 0.57f times 100 is slightly under 57 and would truncate to 56 without
        // rounding.
        pitchSeekBar.setProgress(Math.round(pitch * 100));
        pitchTextView.setText("Pitch (" + String.format("%.2f", pitch) + "x)");

        float speed = settings.getFloat("SPEED", 1);
        speedSeekBar.setProgress(Math.round(speed * 100));
        speedTextView.setText("Speed (" + String.format("%.2f", speed) + "x)");

        // The default false matches the one NotificationService uses, so both agree before the
        // switch is first touched.
        headsUpSwitch.setChecked(settings.getBoolean("HEADSUP", false));
    }
}
