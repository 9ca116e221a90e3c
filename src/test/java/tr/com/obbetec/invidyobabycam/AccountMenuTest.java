/*
 * Drives the signed-in app under Robolectric to check the side drawer's rows, logout, the help
 * pager, the about page buttons and the back-button quit dialog. The helpers signedIn, row and
 * alpha build on StartAndLoginTest and Screens to open a screen, tap a drawer row and read a
 * view's alpha. A drawer tap starts its screen only after the drawer closes, so row idles the main
 * looper 300 ms before asking which screen started. Logout is checked through VmsStandIn's
 * recorded requests, the stored preferences and the notification shade.
 */
package tr.com.obbetec.invidyobabycam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.VmsStandIn;
import tr.com.obbetec.invidyobabycam.InvidyoStreamingServerApplication.DeviceMode;

/** The drawer, logout, help, about with FAQ / terms / privacy, and the quit dialog. */
@RunWith(RobolectricTestRunner.class)
public class AccountMenuTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so the statics asserted below, such as device mode, watchers and
		// preferences, start the same in each test.
		StartAndLoginTest.reset();
	}

	/** The mode choice screen of a user logged in with stored credentials. */
	static MainActivity2 signedIn(String email) {
		StartAndLoginTest.signIn(email);
		return StartAndLoginTest.screen(MainActivity2.class);
	}

	/** Taps a drawer row and waits out the drawer's close delay; the screen it started. */
	static String row(Activity a, int row) {
		((ListView) a.findViewById(R.id.left_drawer)).performItemClick(null, row, row);
		// With less idle time than the close delay, the next line would wait for a screen the tap
		// has not started yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// Waits up to 10000 ms for the next started screen and returns its short class name, such
		// as ".AboutActivity".
		return StartAndLoginTest.started(10000);
	}

	static float alpha(Activity a, int id) {
		return a.findViewById(id).getAlpha();
	}

	@Test
	public void drawerRowsDoWhatTheMenuSays() throws Exception {
		MainActivity2 main = signedIn("d@shell.test");
		ListView list = main.findViewById(R.id.left_drawer);
		// Six rows: row 0 is the header with the user's email, and rows 1 to 5 are the entries
		// tapped below.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("d@shell.test", ((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.menuHeaderUsername)).getText().toString());
		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		main.getActionBar().getCustomView().findViewById(R.id.action_bar_menu).performClick();
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		// Row 3 opens about, 4 help, 1 the baby-mode encoder, 2 the parent-mode stream list, and 5
		// logs out.
		assertEquals(".AboutActivity", row(main, 3));
		// Tapping a row also closes the drawer.
		assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
		assertEquals(".HelpActivity", row(main, 4));
		assertEquals(".EncodingActivity", row(main, 1));
		assertEquals(DeviceMode.BABY, InvidyoStreamingServerApplication.getDeviceMode());
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.menuItemCheck).getVisibility());
		// Choosing a mode finishes the mode screen, so a new one is opened for the parent-mode
		// row.
		assertTrue(main.isFinishing());

		MainActivity2 again = StartAndLoginTest.screen(MainActivity2.class);
		assertEquals(".StreamListActivity", row(again, 2));
		assertEquals(DeviceMode.PARENT, InvidyoStreamingServerApplication.getDeviceMode());
		assertTrue(again.isFinishing());
	}

	@Test
	public void logoutEndsSessionClearsStateAndRestarts() throws Exception {
		MainActivity2 main = signedIn("o@shell.test");
		// Registering stores a registration id, which logout must send to the backend and then
		// clear.
		main.registerGcmSilently(main);
		String regId = StartAndLoginTest.prefs().getString("registration_id", "");
		assertEquals(1, VmsStandIn.pushes("o@shell.test").size());
		// In parent mode, the motion push below leaves one notification for logout to cancel.
		InvidyoStreamingServerApplication.setDeviceMode(DeviceMode.PARENT);
		PushTest.push("MOTION", "Crib", "7");
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());

		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 5, 5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Intent launcher = Screens.nextStarted(10000);
		assertEquals(".StartAppActivity", launcher.getComponent().getShortClassName());
		// CLEAR_TOP drops the screens stacked above the launcher.
		assertTrue((launcher.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(main.isFinishing());
		assertTrue(VmsStandIn.requests().contains("www.vms-host.example /vms/mobile/logout regId=" + regId));
		// The "?" default shows that the key is still stored but emptied, not removed.
		assertEquals("", StartAndLoginTest.prefs().getString("invidyoUsername", "?"));
		assertEquals("", StartAndLoginTest.prefs().getString("registration_id", "?"));
		assertNull(InvidyoStreamingServerApplication.getDeviceMode());
		assertEquals(0, shadowOf(nm).size());
		assertTrue(InvidyoStreamingServerApplication.getWatchers().isEmpty());
	}

	@Test
	public void helpPagesAboutPagesAndQuitDialog() throws Exception {
		HelpActivity help = StartAndLoginTest.screen(HelpActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ViewPager pager = help.findViewById(R.id.viewPager);
		assertEquals(4, pager.getAdapter().getCount());
		assertTrue(Screens.texts(help).contains(StartAndLoginTest.str(R.string.help)));
		assertEquals(1f, alpha(help, R.id.positionOneBlue), 0f);
		pager.beginFakeDrag();
		pager.fakeDragBy(-pager.getWidth() / 2f);
		// Half a page of drag leaves both position dots near alpha 0.5, so the dots fade in step
		// with the drag.
		assertEquals(0.5f, alpha(help, R.id.positionOneBlue), 0.02f);
		assertEquals(0.5f, alpha(help, R.id.positionTwoBlue), 0.02f);
		pager.endFakeDrag();
		pager.setCurrentItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Screens.texts(help).contains(StartAndLoginTest.str(R.string.help4)));
		Bundle saved = new Bundle();
		// Saving and rebuilding the view hierarchy must keep the pager on page 3.
		help.onSaveInstanceState(saved);
		assertNotNull(saved.getBundle("android:viewHierarchyState"));
		HelpActivity recreated = Robolectric.buildActivity(HelpActivity.class).setup(saved).get();
		assertEquals(3, ((ViewPager) recreated.findViewById(R.id.viewPager)).getCurrentItem());
		help.getActionBar().getCustomView().findViewById(R.id.action_bar_menu).performClick();
		assertTrue(help.isFinishing());

		AboutActivity about = StartAndLoginTest.screen(AboutActivity.class);
		int[] buttons = {R.id.aboutFaqButton, R.id.aboutTermsButton, R.id.aboutPrivacyButton};
		int[] titles = {R.string.faq_title, R.string.terms_title, R.string.privacy_title};
		for (int i = 0; i < buttons.length; i++) {
			about.findViewById(buttons[i]).performClick();
			// Buttons and titles pair by index; each button must start a page showing its title.
			Activity page = Screens.launch(Screens.nextStarted(10000));
			assertTrue(Screens.texts(page).contains(StartAndLoginTest.str(titles[i])));
		}

		LoginActivity login = StartAndLoginTest.screen(LoginActivity.class);
		login.onBackPressed();
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(StartAndLoginTest.str(R.string.are_you_sure_quit), shadowOf(quit).getTitle());
		// The negative button only dismisses the dialog; the positive one below moves the task to
		// the back.
		quit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(quit.isShowing());
		assertFalse(shadowOf(login).isTaskMovedToBack());
		login.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(login).isTaskMovedToBack());
	}
}
