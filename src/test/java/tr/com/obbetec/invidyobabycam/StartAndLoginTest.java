/*
 * Robolectric tests of the start screen, password login, sign-up, Google and Facebook login,
 * automatic login and the keep-login check, each driven from its own screen against the VmsStandIn
 * backend. A last test covers VmsClient calls when the backend does not answer. The static helpers
 * are shared with the other test classes: reset starts the backend and clears the app's static
 * state, signIn logs an account in without any screen, and screen, press and logIn drive a screen
 * and report the toast or started activity that follows. Tests flip backend switches such as
 * silent, requiredVersion and signupsVerified, or stub.* system properties, and tearDown puts
 * these back.
 */
package tr.com.obbetec.invidyobabycam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.net.URLConnection;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.VmsStandIn;
import tr.com.obbetec.core.util.CookieStore;
import tr.com.obbetec.core.util.HttpClient;
import tr.com.obbetec.core.util.VmsClient;
import tr.com.obbetec.invidyobabycam.InvidyoStreamingServerApplication.DeviceMode;

/** Start screen, password login, sign-up, Google / Facebook login and keep-login, run from their screens; login calls with no reply. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

	/** Starts the stand-in and clears what the app keeps in statics. */
	static void reset() throws Exception {
		VmsStandIn.start();
		// The backend switches go back to answering, no required version and verified sign-ups,
		// since tests change them.
		VmsStandIn.silent = false;
		VmsStandIn.requiredVersion = 0;
		VmsStandIn.signupsVerified = true;
		// A new cookie store drops any session a previous test's login left in HttpClient.
		HttpClient.cookies = new CookieStore();
		InvidyoStreamingServerApplication.setUsername(null);
		InvidyoStreamingServerApplication.setPassword(null);
		InvidyoStreamingServerApplication.setUserId(null);
		InvidyoStreamingServerApplication.setSocialLogin("");
		InvidyoStreamingServerApplication.setSocialAccessToken(null);
		// Device mode and unique identifier are cleared so that each test sets them itself before
		// routing or registration depends on them.
		InvidyoStreamingServerApplication.setDeviceMode(null);
		InvidyoStreamingServerApplication.setUniqueIdentifier(null);
		InvidyoStreamingServerApplication.debugEnabled = true;
		InvidyoStreamingServerApplication.getWatchers().clear();
		SocialLoginBase.email = null;
		// The keep-login time starts at 0 so the auto-login test can see a login raise it above 0.
		KeepLoginService.lastLoginTime.set(0);
		EncodingActivity.paused.set(true);
	}

	/** A verified account signed in as login leaves it: session, user statics, stored credentials. */
	static VmsStandIn.Account signIn(String email) {
		VmsStandIn.addAccount(email, "pw", true);
		// Logs in through VmsClient, so the HttpClient session exists without any screen; the
		// returned user id goes into the app statics below.
		String userId = VmsClient.login(email, "pw");
		// The credentials go under the same preference keys the login screen writes and the
		// auto-login test seeds.
		prefs().edit().putString("invidyoUsername", email).putString("invidyoPassword", "pw").commit();
		InvidyoStreamingServerApplication.setUsername(email);
		InvidyoStreamingServerApplication.setPassword("pw");
		InvidyoStreamingServerApplication.setUserId(userId);
		return VmsStandIn.account(email);
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The backend requests received since the first {@code before} ones, as one text. */
	static String sentSince(int before) {
		List<String> all = VmsStandIn.requests();
		// The list's toString form, e.g. [a, b], lets tests search all those requests at once with
		// contains or a regex.
		return all.subList(before, all.size()).toString();
	}

	/** The screen the app started next (short class name), or null. */
	static String started(long ms) {
		Intent next = Screens.nextStarted(ms);
		return next == null ? null : next.getComponent().getShortClassName();
	}

	/** Creates and resumes the screen and lets its resume tasks (network check) finish. */
	static <T extends InvidyoActivityBase> T screen(Class<T> type) {
		T a = Robolectric.buildActivity(type).setup().get();
		// runningTasks empties once the resume tasks finish; waiting keeps their toasts and
		// started screens out of what the test does next.
		Screens.waitFor(() -> a.runningTasks.isEmpty(), 10000);
		return a;
	}

	static AlertDialog dialog() {
		Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Types into the fields and presses the button; the toast it led to, or null when a screen was started. */
	static String press(Activity a, int button, int[] fields, String... texts) {
		// Toasts are reset first so the text returned below can only come from this press.
		ShadowToast.reset();
		// Fields and texts pair up by index, so texts must be at least as long as fields.
		for (int i = 0; i < fields.length; i++)
			((EditText) a.findViewById(fields[i])).setText(texts[i]);
		a.findViewById(button).performClick();
		// Waiting ends on a toast or on the screen finishing; a finish leaves no toast, so null
		// comes back, which callers read as a started screen.
		Screens.waitFor(() -> ShadowToast.getLatestToast() != null || a.isFinishing(), 10000);
		return ShadowToast.getTextOfLatestToast();
	}

	static String logIn(Activity a, String user, String password) {
		return press(a, R.id.girisButton, new int[] {R.id.textUsername, R.id.textPassword}, user, password);
	}

	@Before
	public void setUp() throws Exception {
		reset();
	}

	@After
	public void tearDown() {
		// Switches and stub properties a test set are cleared even when that test fails.
		VmsStandIn.silent = false;
		System.clearProperty("stub.google.account");
		System.clearProperty("stub.google.consent");
		System.clearProperty("stub.facebook.email");
	}

	@Test
	public void startScreenChecksVersionThenShowsIntro() throws Exception {
		// With requiredVersion 90005 the start screen shows the update dialog; its positive button
		// opens the store page and finishes the screen.
		VmsStandIn.requiredVersion = 90005;
		Activity start = Robolectric.buildActivity(StartAppActivity.class).setup().get();
		AlertDialog update = dialog();
		assertEquals(str(R.string.update_message), shadowOf(update).getTitle());
		update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("market://details?id=tr.com.obbetec.invidyobabycam", Screens.nextStarted(10000).getDataString());
		assertTrue(start.isFinishing());

		VmsStandIn.requiredVersion = 0;
		// A silent backend makes the check fail into a retry dialog; once the backend answers
		// again, retrying loads the intro pager.
		VmsStandIn.silent = true;
		ShadowAlertDialog.reset();
		Activity intro = Robolectric.buildActivity(StartAppActivity.class).setup().get();
		AlertDialog retry = dialog();
		assertEquals(str(R.string.retryText), shadowOf(retry).getTitle());
		VmsStandIn.silent = false;
		retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Screens.waitFor(() -> intro.findViewById(R.id.viewPager) != null, 10000));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ViewPager pager = intro.findViewById(R.id.viewPager);
		assertEquals(3, pager.getAdapter().getCount());
		pager.beginFakeDrag();
		// Dragging left by a quarter of the width moves a quarter of the way to page two, so the
		// first dot's blue falls to 0.75 and the second's rises to 0.25, within 0.02.
		pager.fakeDragBy(-pager.getWidth() / 4f);
		assertEquals(0.75f, intro.findViewById(R.id.positionOneBlue).getAlpha(), 0.02f);
		assertEquals(0.25f, intro.findViewById(R.id.positionTwoBlue).getAlpha(), 0.02f);
		pager.endFakeDrag();
		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		((CheckBox) intro.findViewById(R.id.checkBox1)).setChecked(true);
		intro.findViewById(R.id.buttonContinue).performClick();
		assertEquals(".LoginActivity", started(10000));
		assertEquals("true", prefs().getString("invidyoSkipIntro", ""));
	}

	@Test
	public void introStaysWhenTheStartScreenComesBack() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("tr.com.obbetec.invidyobabycam");
		ActivityController<StartAppActivity> home = Robolectric.buildActivity(StartAppActivity.class, launcher).setup();
		StartAppActivity start = home.get();
		assertTrue(Screens.waitFor(() -> start.findViewById(R.id.viewPager) != null, 10000));
		// Pausing and resuming again starts another check task; the last entry in runningTasks is
		// awaited below.
		home.pause().stop().restart().start().resume();
		AsyncTask<?, ?, ?> check = start.runningTasks.get(start.runningTasks.size() - 1);
		assertTrue(Screens.waitFor(() -> check.getStatus() == AsyncTask.Status.FINISHED, 10000));
		// With onScreen true, only views inside the screen bounds count, so intro1 must be on the
		// page actually shown after the check.
		assertTrue(Screens.texts(start, true).contains(str(R.string.intro1)));
		((ViewPager) start.findViewById(R.id.viewPager)).setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		start.findViewById(R.id.buttonContinue).performClick();
		assertEquals(".LoginActivity", started(10000));
	}

	@Test
	public void passwordLoginRoutesByModeOrTellsWhy() throws Exception {
		VmsStandIn.addAccount("a@shell.test", "pw", true);
		VmsStandIn.addAccount("new@shell.test", "pw", false);
		LoginActivity login = screen(LoginActivity.class);
		// A wrong password gives the failure toast and keeps the login form visible; the
		// unverified account gets its own toast.
		assertEquals(str(R.string.failed_to_login), logIn(login, "a@shell.test", "wrong"));
		assertEquals(View.VISIBLE, login.findViewById(R.id.loginFormLayout).getVisibility());
		assertEquals(str(R.string.failed_to_login_unverified), logIn(login, "new@shell.test", "pw"));

		// A good login with no mode set opens the mode choice, starts KeepLoginService, stores the
		// username and sets a unique identifier.
		assertNull(logIn(login, "a@shell.test", "pw"));
		assertEquals(".MainActivity2", started(10000));
		assertEquals(".KeepLoginService", shadowOf(login.getApplication()).getNextStartedService().getComponent().getShortClassName());
		assertEquals("a@shell.test", prefs().getString("invidyoUsername", ""));
		assertNotNull(InvidyoStreamingServerApplication.getUniqueIdentifier());
		// Each mode's route is looked up by its ordinal, so routes must follow the declaration
		// order of DeviceMode.
		String[] routes = {".EncodingActivity", ".StreamListActivity"};
		for (DeviceMode mode : DeviceMode.values()) {
			InvidyoStreamingServerApplication.setDeviceMode(mode);
			assertNull(logIn(screen(LoginActivity.class), "a@shell.test", "pw"));
			assertEquals(routes[mode.ordinal()], started(10000));
		}
	}

	@Test
	public void signUpValidatesThenSignsUpAndLogsIn() throws Exception {
		LoginActivity login = screen(LoginActivity.class);
		login.findViewById(R.id.signupFreeButton).performClick();
		// Two seconds of looper time let the switch from the login form to the sign-up form
		// finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, login.findViewById(R.id.signupFormLayout).getVisibility());
		assertEquals(View.INVISIBLE, login.findViewById(R.id.loginFormLayout).getVisibility());
		int[] form = {R.id.signupUsername, R.id.signupPassword, R.id.signupPasswordRepeat};
		// Validation is checked in order: empty field, then e-mail format (s@test fails), then
		// password mismatch, each with its own toast.
		assertEquals(str(R.string.signupError_allAreasMustBeFilled), press(login, R.id.kayitButton, form, "", "pw", "pw"));
		assertEquals(str(R.string.signupError_wrongEmailFormat), press(login, R.id.kayitButton, form, "s@test", "pw", "pw"));
		assertEquals(str(R.string.signupError_passwordsDontMatch), press(login, R.id.kayitButton, form, "s@shell.test", "pw", "pw2"));
		// A valid form signs up and logs in, and the new account gets the default_name string as
		// its name.
		assertNull(press(login, R.id.kayitButton, form, "s@shell.test", "pw", "pw"));
		assertEquals(".MainActivity2", started(10000));
		assertEquals(str(R.string.default_name), VmsStandIn.account("s@shell.test").name);

		LoginActivity again = screen(LoginActivity.class);
		assertEquals(str(R.string.email_already_exists), press(again, R.id.kayitButton, form, "s@shell.test", "pw", "pw"));
		// With the backend silent the sign-up fails, and the progress bar and the button text are
		// put back.
		VmsStandIn.silent = true;
		assertEquals(str(R.string.failed_to_signup), press(again, R.id.kayitButton, form, "t@shell.test", "pw", "pw"));
		assertEquals(View.INVISIBLE, again.findViewById(R.id.progressBar2).getVisibility());
		assertEquals(str(R.string.signup_button), ((TextView) again.findViewById(R.id.kayitButton)).getText().toString());

		VmsStandIn.silent = false;
		// When new sign-ups come back unverified, the unverified toast shows and the screen stays
		// open.
		VmsStandIn.signupsVerified = false;
		assertEquals(str(R.string.failed_to_login_unverified), press(again, R.id.kayitButton, form, "u@shell.test", "pw", "pw"));
		assertFalse(again.isFinishing());
		assertEquals(str(R.string.signup_button), ((TextView) again.findViewById(R.id.kayitButton)).getText().toString());
	}

	@Test
	public void googleLoginSignsUpOnFirstUse() throws Exception {
		// These stub properties choose the Google account and make a consent screen come first.
		System.setProperty("stub.google.account", "g@shell.test");
		System.setProperty("stub.google.consent", "true");
		int before = VmsStandIn.requests().size();
		ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = screen.get();
		login.findViewById(R.id.googleLoginButton).performClick();
		Intent consent = Screens.nextStarted(10000);
		assertEquals("stub.google.CONSENT", consent.getAction());
		assertTrue(Screens.waitFor(() -> login.runningTasks.isEmpty(), 10000));
		// Until the consent result comes back, no next screen starts.
		assertNull(started(100));
		screen.pause().stop();
		// The consent property is cleared and the result delivered between restart and resume, as
		// when coming back from the consent activity.
		System.clearProperty("stub.google.consent");
		screen.restart().start();
		shadowOf(login).receiveResult(consent, Activity.RESULT_OK, null);
		screen.resume();
		assertEquals(".MainActivity2", started(15000));
		assertEquals("g@shell.test", prefs().getString("invidyoUsername", ""));
		assertEquals("google", prefs().getString("socialPlatform", ""));
		assertEquals("google:g@shell.test", prefs().getString("socialAccessToken", ""));
		String sent = sentSince(before);
		assertTrue(sent, sent.matches(".*/signup [^,]*&socialPlatform=google&oneTimeCode=google%3Ag%40shell.test&.*"));
	}

	@Test
	public void facebookLoginOfKnownAccount() throws Exception {
		System.setProperty("stub.facebook.email", "f@shell.test");
		// An account already exists under this name, so no /signup goes out, and parent mode
		// routes to the camera list.
		VmsStandIn.addAccount("facebook:facebook:f@shell.test", null, true);
		InvidyoStreamingServerApplication.setDeviceMode(DeviceMode.PARENT);
		int before = VmsStandIn.requests().size();
		LoginActivity login = screen(LoginActivity.class);
		login.findViewById(R.id.facebookLoginButton).performClick();
		assertEquals(".StreamListActivity", started(15000));
		assertEquals("f@shell.test", prefs().getString("invidyoUsername", ""));
		assertEquals("facebook", prefs().getString("socialPlatform", ""));
		assertFalse(sentSince(before).contains("/signup"));
		// Push registration comes after the login, hence the wait for /register.
		assertTrue(Screens.waitFor(() -> sentSince(before).contains("/register "), 10000));
	}

	@Test
	public void autoLoginAndKeepLoginCheck() throws Exception {
		VmsStandIn.addAccount("k@shell.test", "pw", true);
		// Skip-intro plus stored credentials make the start screen log in on its own.
		prefs().edit().putString("invidyoSkipIntro", "true").putString("invidyoUsername", "k@shell.test")
				.putString("invidyoPassword", "pw").commit();
		Robolectric.buildActivity(StartAppActivity.class).setup();
		assertEquals(".MainActivity2", started(10000));
		assertEquals(".KeepLoginService", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getShortClassName());
		// A resumed MainActivity2 with a valid session starts nothing.
		screen(MainActivity2.class);
		assertNull(started(100));
		assertTrue(KeepLoginService.lastLoginTime.get() > 0);

		// With the cookies dropped, login() answers refresh; after refreshLogin it answers
		// success.
		HttpClient.cookies = new CookieStore();
		assertEquals("refresh", KeepLoginService.login());
		HttpClient.cookies = new CookieStore();
		KeepLoginService.refreshLogin();
		assertEquals("success", KeepLoginService.login());

		// A password changed on the backend makes the next check from MainActivity2 fail and send
		// the user to login.
		VmsStandIn.account("k@shell.test").password = "changed";
		HttpClient.cookies = new CookieStore();
		MainActivity2 main = screen(MainActivity2.class);
		assertEquals(".LoginActivity", started(10000));
		assertTrue(main.isFinishing());
		boolean[] onMain = {false};
		// This cookie store records whether any request is made on the main looper's thread.
		HttpClient.cookies = new CookieStore() {
			@Override
			public synchronized void applyTo(URLConnection conn) {
				onMain[0] |= Looper.myLooper() == Looper.getMainLooper();
				super.applyTo(conn);
			}
		};
		LoginActivity login = screen(LoginActivity.class);
		login.startLoginCheck();
		assertEquals(".LoginActivity", started(10000));
		assertTrue(Screens.waitFor(() -> str(R.string.failed_to_login).equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse("a login request went out on the main thread", onMain[0]);
		// The failed check also clears the stored username.
		assertEquals("", prefs().getString("invidyoUsername", "?"));
		boolean[] ran = {false};
		// A posted task that still runs shows the main looper goes on processing work after the
		// check.
		new Handler(Looper.getMainLooper()).post(() -> ran[0] = true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("main looper still runs after the check logged in on it", ran[0]);
	}

	@Test
	public void noReply() {
		// With no reply, login and getStreamList return null and keepLogin returns connection
		// failed.
		VmsStandIn.silent = true;
		assertNull(VmsClient.login("ada@test.example", "pw1"));
		assertEquals("connection failed", VmsClient.keepLogin("ada@test.example", "pw1", "", null, false));
		assertNull(VmsClient.getStreamList(true));
	}
}
