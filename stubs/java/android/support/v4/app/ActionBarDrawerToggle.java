// Stand-in for android.support.v4.app.ActionBarDrawerToggle, which support-v4 r7 lacks: a drawer listener
// that subclasses override. The home-button indicator is left as the activity set it.
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

	/**
	 * Ignores all arguments, unlike the real toggle.
	 */
	public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes,
			int openDrawerContentDescRes, int closeDrawerContentDescRes) {
	}

	@Override
	public void onDrawerOpened(View drawerView) {
	}

	@Override
	public void onDrawerClosed(View drawerView) {
	}
}
