/*
 * Robolectric tests of the app's push handling. One test checks that login registers the device
 * with the backend once, and again only after the stored app version changes. The other sends
 * broadcasts shaped like GCM RECEIVE intents and checks the single notification they build, which
 * groups events per camera. Each test starts from StartAndLoginTest.reset, so the backend is
 * running and the app's statics are cleared.
 */
package tr.com.obbetec.invidyobabycam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.VmsStandIn;
import tr.com.obbetec.invidyobabycam.InvidyoStreamingServerApplication.DeviceMode;

/** Push registration at login, and the notification a received push shows. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Before
	public void setUp() throws Exception {
		StartAndLoginTest.reset();
	}

	/** A push as GCM delivers it to the app's receiver. */
	static void push(String title, String text, String id) {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// The title extra carries the event type and the text extra the camera name, as the
		// expected Motion - Crib title shows.
		push.putExtra("title", title).putExtra("text", text).putExtra("id", id).putExtra("time", "1700000000000");
		RuntimeEnvironment.getApplication().sendBroadcast(push);
		// A condition that never holds makes waitFor run the main looper for the whole 100 ms,
		// giving the receiver's posted work time to run.
		Screens.waitFor(() -> false, 100);
	}

	@Test
	public void loginRegistersForPushOnce() throws Exception {
		VmsStandIn.addAccount("p@shell.test", "pw", true);
		assertNull(StartAndLoginTest.logIn(StartAndLoginTest.screen(LoginActivity.class), "p@shell.test", "pw"));
		// One login gives exactly one push registration for the account, carrying the stored
		// registration_id and the type ANDROID.
		assertEquals(1, VmsStandIn.pushes("p@shell.test").size());
		VmsStandIn.Push push = VmsStandIn.pushes("p@shell.test").get(0);
		assertEquals(StartAndLoginTest.prefs().getString("registration_id", ""), push.regId);
		assertEquals("ANDROID", push.type);
		// Requests are counted from here so that sentSince sees only those of the later logins.
		int before = VmsStandIn.requests().size();
		assertNull(StartAndLoginTest.logIn(StartAndLoginTest.screen(LoginActivity.class), "p@shell.test", "pw"));
		// A second login with the stored app version unchanged sends no /register.
		assertFalse(StartAndLoginTest.sentSince(before).contains("/register "));
		int version = StartAndLoginTest.prefs().getInt("appVersion", 0);
		// Lowering the stored appVersion by one makes it differ from what the app wrote, so the
		// next login sends /register again.
		StartAndLoginTest.prefs().edit().putInt("appVersion", version - 1).commit();
		assertNull(StartAndLoginTest.logIn(StartAndLoginTest.screen(LoginActivity.class), "p@shell.test", "pw"));
		assertTrue(StartAndLoginTest.sentSince(before).contains("/register "));
	}

	@Test
	public void pushShowsSingleThenInboxNotification() throws Exception {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		push("MOTION", "Crib", "7");
		// Every push updates notification id 1; the first is a single notification titled type -
		// camera with a count of 1.
		Notification one = shadowOf(nm).getNotification(1);
		assertEquals("Motion - Crib", one.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue(one.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Crib: 1 new events"));

		// Two more pushes, one for camera id 7 again and one for id 8, turn it into an inbox: the
		// sub text counts all 3, and each camera gets one line with its own count (Crib 2, then
		// Hall 1).
		push("AUDIO_PEAK", "Crib", "7");
		push("MOTION", "Hall", "8");
		Notification inbox = shadowOf(nm).getNotification(1);
		assertEquals("3 new events in total", inbox.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
		CharSequence[] lines = inbox.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		assertEquals(2, lines.length);
		assertTrue(Arrays.toString(lines), lines[0].toString().startsWith("Crib: 2 new events") && lines[1].toString().startsWith("Hall: 1 new events"));

		// Tapping opens the watch screen for the last camera pushed, id 8; deleting the
		// notification then empties the app's watcher list.
		inbox.contentIntent.send();
		Intent tap = Screens.nextStarted(10000);
		assertEquals(".StreamWatchActivity2", tap.getComponent().getShortClassName());
		assertEquals("8", tap.getStringExtra("notificationStreamId"));
		inbox.deleteIntent.send();
		assertTrue(Screens.waitFor(() -> InvidyoStreamingServerApplication.getWatchers().isEmpty(), 10000));

		// A message without an id, then an event.
		push("CAMERA_CONNECTED", "Hall", null);
		// After the delete, an id-less push adds no line, and the next event starts its count at 1
		// again.
		push("MOTION", "Crib", "7");
		assertTrue(shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Crib: 1 new events"));

		nm.cancelAll();
		// In baby mode a push shows no notification at all.
		InvidyoStreamingServerApplication.setDeviceMode(DeviceMode.BABY);
		push("MOTION", "Crib", "7");
		assertEquals(0, shadowOf(nm).size());
	}
}
