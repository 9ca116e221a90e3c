/*
 * Shows the privacy text in a portrait screen with the drawer locked closed, and calls
 * resetMenuButton when destroyed.
 */
package tr.com.obbetec.invidyobabycam;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

public class PrivacyActivity extends InvidyoActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the theme applies when the window is created.
        setTheme(R.style.Theme_FullScreenLight);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        lockDrawerClosed();

        actionBarTitle.setText(getResources().getString(R.string.privacy_title));

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        resetMenuButton();
    }
}
