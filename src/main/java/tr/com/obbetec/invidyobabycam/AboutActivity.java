/*
 * Shows the about screen and wires its three buttons so that each opens the FAQ, terms or privacy
 * activity.
 */
package tr.com.obbetec.invidyobabycam;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

/**
 * About screen, held in portrait with the drawer locked closed; it leads to the FAQ, terms and
 * privacy screens.
 */
public class AboutActivity extends InvidyoActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate inflates anything, or the views would not
		// pick it up.
		setTheme(R.style.Theme_FullScreenLight);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		lockDrawerClosed();

		actionBarTitle.setText(getResources().getString(R.string.about_title));
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The two arrays are paired by index, so a new button needs its target activity at the
		// same position.
		int[] buttons = {R.id.aboutFaqButton, R.id.aboutTermsButton, R.id.aboutPrivacyButton};
		Class<?>[] screens = {FaqActivity.class, TermsActivity.class, PrivacyActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			// Copied into a final local so each anonymous listener captures its own target class,
			// not the loop variable.
			final Class<?> screen = screens[i];
			findViewById(buttons[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(AboutActivity.this, screen));
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		resetMenuButton();
	}
}
