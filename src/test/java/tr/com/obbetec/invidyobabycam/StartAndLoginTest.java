package tr.com.obbetec.invidyobabycam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.VmsStandIn;
import tr.com.obbetec.core.util.CookieStore;
import tr.com.obbetec.core.util.HttpClient;

/** Start screen, login, sign-up, social login and keep-login, each run from its screen against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

	/** Clears what the app keeps in statics between runs. */
	static void reset() throws Exception {
		VmsStandIn.start();
		VmsStandIn.silent = false;
		VmsStandIn.requiredVersion = 0;
		HttpClient.cookies = new CookieStore();
		InvidyoStreamingServerApplication.setUsername(null);
		InvidyoStreamingServerApplication.setPassword(null);
		InvidyoStreamingServerApplication.setUserId(null);
		InvidyoStreamingServerApplication.setSocialLogin("");
		InvidyoStreamingServerApplication.setSocialAccessToken(null);
		InvidyoStreamingServerApplication.setDeviceMode(null);
		InvidyoStreamingServerApplication.getWatchers().clear();
		SocialLoginBase.email = null;
		KeepLoginService.lastLoginTime.set(0);
	}

	@Before
	public void setUp() throws Exception {
		reset();
	}

	@Test
	public void startScreen() throws Exception {
		Activity start = Robolectric.buildActivity(StartAppActivity.class).setup().get();
		assertTrue(Screens.waitFor(() -> start.findViewById(R.id.viewPager) != null, 10000));
		ViewPager pager = start.findViewById(R.id.viewPager);
		System.out.println("PAGE0 " + Screens.texts(start));
		pager.setCurrentItem(2);
		Screens.waitFor(() -> false, 300);
		System.out.println("PAGE2 " + Screens.texts(start));
		CheckBox box = start.findViewById(R.id.checkBox1);
		box.setChecked(true);
		start.findViewById(R.id.buttonContinue).performClick();
		Intent next = Screens.nextStarted(5000);
		System.out.println("NEXT " + next + " toast " + ShadowToast.getTextOfLatestToast() + " finishing " + start.isFinishing());
		System.out.println("skip " + PreferenceManager.getDefaultSharedPreferences(start).getString("invidyoSkipIntro", ""));
		Activity login = Screens.launch(next);
		((EditText) login.findViewById(R.id.textUsername)).setText("a@test.example");
		((EditText) login.findViewById(R.id.textPassword)).setText("pw");
		VmsStandIn.addAccount("a@test.example", "pw", true);
		login.findViewById(R.id.girisButton).performClick();
		next = Screens.nextStarted(10000);
		System.out.println("NEXT2 " + next + " toast " + ShadowToast.getTextOfLatestToast() + " finishing " + login.isFinishing());
		System.out.println("requests " + VmsStandIn.requests());
		Activity main = Screens.launch(next);
		System.out.println("MAIN " + Screens.texts(main));
		Screens.waitFor(() -> false, 2000);
		System.out.println("MAIN after " + Screens.texts(main) + " next " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
