package tr.com.obbetec.invidyobabycam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;

import java.time.Duration;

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

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static String started(long ms) {
		Intent next = Screens.nextStarted(ms);
		return next == null ? null : next.getComponent() == null ? next.toString() : next.getComponent().getShortClassName();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Before
	public void setUp() throws Exception {
		reset();
	}

	@Test
	public void startScreen() throws Exception {
		VmsStandIn.requiredVersion = 90005;
		Activity start = Robolectric.buildActivity(StartAppActivity.class).setup().get();
		Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("MANDATORY " + shadowOf(d).getTitle() + " / " + d.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		System.out.println("STORE " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() + " fin " + start.isFinishing());

		VmsStandIn.requiredVersion = 0;
		VmsStandIn.silent = true;
		ShadowAlertDialog.reset();
		start = Robolectric.buildActivity(StartAppActivity.class).setup().get();
		Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		d = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("RETRY " + shadowOf(d).getTitle() + " / " + d.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		VmsStandIn.silent = false;
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Activity s = start;
		assertTrue(Screens.waitFor(() -> s.findViewById(R.id.viewPager) != null, 10000));
		ViewPager pager = start.findViewById(R.id.viewPager);
		System.out.println("PAGE0 " + pager.getCurrentItem() + " " + start.findViewById(R.id.positionOneBlue).getAlpha() + " " + start.findViewById(R.id.positionTwoBlue).getAlpha());
		pager.setCurrentItem(2);
		Screens.waitFor(() -> false, 300);
		System.out.println("PAGE2 " + Screens.texts(start));
		((CheckBox) start.findViewById(R.id.checkBox1)).setChecked(true);
		start.findViewById(R.id.buttonContinue).performClick();
		System.out.println("NEXT " + started(5000) + " skip " + prefs().getString("invidyoSkipIntro", ""));
	}

	@Test
	public void login() throws Exception {
		VmsStandIn.addAccount("a@test.example", "pw", true);
		VmsStandIn.addAccount("new@test.example", "pw", false);
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.textUsername, "a@test.example");
		type(login, R.id.textPassword, "wrong");
		login.findViewById(R.id.girisButton).performClick();
		Screens.waitFor(() -> ShadowToast.getLatestToast() != null, 10000);
		System.out.println("WRONG " + ShadowToast.getTextOfLatestToast() + " form " + login.findViewById(R.id.loginFormLayout).getVisibility());
		ShadowToast.reset();
		type(login, R.id.textUsername, "new@test.example");
		type(login, R.id.textPassword, "pw");
		login.findViewById(R.id.girisButton).performClick();
		Screens.waitFor(() -> ShadowToast.getLatestToast() != null, 10000);
		System.out.println("UNVERIFIED " + ShadowToast.getTextOfLatestToast());
		type(login, R.id.textUsername, "a@test.example");
		login.findViewById(R.id.girisButton).performClick();
		System.out.println("OK " + started(10000) + " fin " + login.isFinishing() + " user " + prefs().getString("invidyoUsername", "") + " svc " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		for (InvidyoStreamingServerApplication.DeviceMode mode : InvidyoStreamingServerApplication.DeviceMode.values()) {
			InvidyoStreamingServerApplication.setDeviceMode(mode);
			Activity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
			type(l, R.id.textUsername, "a@test.example");
			type(l, R.id.textPassword, "pw");
			l.findViewById(R.id.girisButton).performClick();
			System.out.println(mode + " " + started(10000));
		}
	}

	@Test
	public void signUp() throws Exception {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.signupFreeButton).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		System.out.println("FORM " + login.findViewById(R.id.signupFormLayout).getVisibility() + " " + login.findViewById(R.id.loginFormLayout).getVisibility());
		String[][] inputs = {{"", "pw", "pw"}, {"not-an-email", "pw", "pw"}, {"s@test.example", "pw", "pw2"}, {"s@test.example", "pw", "pw"}, {"s@test.example", "pw", "pw"}};
		for (String[] in : inputs) {
			ShadowToast.reset();
			type(login, R.id.signupUsername, in[0]);
			type(login, R.id.signupPassword, in[1]);
			type(login, R.id.signupPasswordRepeat, in[2]);
			login.findViewById(R.id.kayitButton).performClick();
			String next = started(5000);
			Screens.waitFor(() -> ShadowToast.getLatestToast() != null, 3000);
			System.out.println("SIGNUP " + String.join(",", in) + " -> " + ShadowToast.getTextOfLatestToast() + " next " + next + " fin " + login.isFinishing());
			if (next != null)
				login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		}
	}

	@Test
	public void socialLogin() throws Exception {
		System.setProperty("stub.google.account", "g@test.example");
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.googleLoginButton).performClick();
		System.out.println("GOOGLE " + started(15000) + " user " + prefs().getString("invidyoUsername", "") + " social " + prefs().getString("socialPlatform", "") + " " + VmsStandIn.account("google:google:g@test.example"));
		System.out.println("requests " + VmsStandIn.requests());
		System.setProperty("stub.facebook.email", "f@test.example");
		InvidyoStreamingServerApplication.setDeviceMode(InvidyoStreamingServerApplication.DeviceMode.PARENT);
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.facebookLoginButton).performClick();
		System.out.println("FACEBOOK " + started(15000) + " user " + prefs().getString("invidyoUsername", "") + " social " + prefs().getString("socialPlatform", ""));
	}

	@Test
	public void autoLoginAndKeepLogin() throws Exception {
		VmsStandIn.addAccount("k@test.example", "pw", true);
		prefs().edit().putString("invidyoSkipIntro", "true").putString("invidyoUsername", "k@test.example").putString("invidyoPassword", "pw").commit();
		Activity start = Robolectric.buildActivity(StartAppActivity.class).setup().get();
		System.out.println("AUTO " + started(10000) + " svc " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		Activity main = Robolectric.buildActivity(MainActivity2.class).setup().get();
		Screens.waitFor(() -> false, 1000);
		System.out.println("CHECK ok " + started(1000) + " last " + KeepLoginService.lastLoginTime.get());
		HttpClient.cookies = new CookieStore();
		System.out.println("refresh " + KeepLoginService.login());
		HttpClient.cookies = new CookieStore();
		KeepLoginService.refreshLogin();
		System.out.println("after refresh " + KeepLoginService.login());
		VmsStandIn.account("k@test.example").password = "changed";
		HttpClient.cookies = new CookieStore();
		main = Robolectric.buildActivity(MainActivity2.class).setup().get();
		System.out.println("CHECK fail " + started(5000) + " fin " + main.isFinishing());
		HttpClient.cookies = new CookieStore();
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((SocialLoginBase) login).startLoginCheck();
		System.out.println("SLB CHECK fail " + started(5000) + " toast " + ShadowToast.getTextOfLatestToast());
		Screens.waitFor(() -> false, 500);
		System.out.println("looper still fine");
	}
}
