package tr.com.obbetec.invidyobabycam;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

/**
 * Static FAQ screen, held in portrait, with the drawer locked closed.
 */
public class FaqActivity extends InvidyoActivityBase {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_FullScreenLight);
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_faq);
	    
	    lockDrawerClosed();
	    
	    // actionBarTitle lives in the action bar's custom view, so the activity must provide an
	    // action bar with that layout.
	    actionBarTitle.setText(getResources().getString(R.string.faq_title));
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Called after super.onDestroy, the same as in the settings screen.
		resetMenuButton();
	}
}
