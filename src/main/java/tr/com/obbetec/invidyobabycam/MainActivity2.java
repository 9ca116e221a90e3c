/*
 * Home screen where the user chooses baby mode (go to encoding) or parent mode (go to the stream
 * list); the choice is saved through setDeviceMode. On creation it clears the static RTSP viewer
 * state and the EncodingActivity reset flags, so a new session starts with no viewers. It
 * redirects to LoginActivity when no username is in memory, and it forwards battery percent
 * updates to uiHandler.
 */
package tr.com.obbetec.invidyobabycam;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import tr.com.obbetec.core.util.Logger;
import tr.com.obbetec.invidyobabycam.servers.RtspServer;

public class MainActivity2 extends InvidyoActivityBase {

    View startEncodingButton;
    View startWatchingButton;
    ProgressDialog progressDialog;

    private final BroadcastReceiver batteryReceiver = new BatteryReceiver();

    /**
     * The activity field must be set before run is called, or run throws NullPointerException.
     */
    static class DialogHider implements Runnable {
        MainActivity2 activity;

        public void run() {
            activity.progressDialog.hide();
        }
    }

    private static class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Converts the sticky battery broadcast to a percent, for example level 45 with scale
            // 100 gives 45; the value is posted to uiHandler as message code 2.
            int rawlevel = intent.getIntExtra("level", -1);
            int scale = intent.getIntExtra("scale", -1);
            int level = (int) ((((float) rawlevel / (float) scale) * 100));
            Message message = new Message();
            message.what = 2;
            message.obj = level;
            uiHandler.sendMessage(message);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate, so the receiver lives exactly as long as
        // the activity.
        unregisterReceiver(batteryReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, not only at creation, so the screen cannot be reached without a
        // username in memory.
        if (InvidyoStreamingServerApplication.getUsername() == null) {
            startActivity(new Intent(this, LoginActivity.class));
            // Finishing removes this screen from the back stack, so Back from the login screen
            // does not return here.
            finish();
        } else {
            startLoginCheck();
        }
    }

    @Override
    public void onBackPressed() {
        // Back asks before quitting instead of closing the activity straight away.
        showQuitDialog();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so it applies when the window and views
        // are created.
        setTheme(R.style.Theme_FullScreenLight);
        super.onCreate(savedInstanceState);

        // Static streaming state is reset before the layout loads, so any earlier encoding
        // session's viewer counts and reset flags are cleared.
        EncodingActivity.rtspResetNeeded.set(false);
        EncodingActivity.rtspResetting.set(false);
        RtspServer.viewerSessions.clear();
        RtspServer.viewers.clear();
        RtspServer.viewerCount.set(0);
        Logger.logInfo("Obbetec", "People watching 0");
        setContentView(R.layout.activity_main2);
        setupDrawer();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // ACTION_BATTERY_CHANGED is sticky, so BatteryReceiver receives the current level as soon
        // as it is registered.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        startEncodingButton = findViewById(R.id.buttonStartEncoding);
        startWatchingButton = findViewById(R.id.buttonStartWatching);

        actionBarTitle.setText(getResources().getString(R.string.hello));

        startEncodingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the mode saves it to preferences right away, before navigation.
                InvidyoStreamingServerApplication.setDeviceMode(InvidyoStreamingServerApplication.DeviceMode.BABY);
                startEncodingButton.setBackgroundColor(getResources().getColor(R.color.invidyoLightRose));

                goToEncoding();
            }
        });

        startWatchingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InvidyoStreamingServerApplication.setDeviceMode(InvidyoStreamingServerApplication.DeviceMode.PARENT);
                startWatchingButton.setBackgroundColor(getResources().getColor(R.color.invidyoLightBlue));


                startActivity(new Intent(MainActivity2.this, StreamListActivity.class));
            }
        });
    }
}
