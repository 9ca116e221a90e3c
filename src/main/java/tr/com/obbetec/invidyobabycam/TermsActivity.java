/*
 * Shows the terms screen full screen and in portrait, with the drawer locked closed and the terms
 * title set; on destroy it calls resetMenuButton after the base class cleanup.
 */
package tr.com.obbetec.invidyobabycam;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

public class TermsActivity extends InvidyoActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setTheme(R.style.Theme_FullScreenLight);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_terms);

		lockDrawerClosed();

		actionBarTitle.setText(getResources().getString(R.string.terms_title));

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		resetMenuButton();
	}

}
