/*
 * Checks the camera list screen against cameras and events seeded in VmsStandIn, reading each
 * row's badges straight from its views. The first test builds the list's private
 * CarouselRefreshTask by reflection and runs it once on its own thread, so a refresh happens now
 * instead of on its 30 s schedule. It then opens a camera from its row. The second test signs in
 * an account with no cameras and checks the setup prompt. It also records the number of
 * scheduled-executor threads before the activity exists, so it can check that destroying the
 * activity brings that number back.
 */
package tr.com.obbetec.invidyobabycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.VmsStandIn;
import tr.com.obbetec.core.model.Camera2;

/** The camera list: the carousel, its 30 s refresh, the empty state, and opening a camera. */
@RunWith(RobolectricTestRunner.class)
public class CameraListTest extends Parent {
	@Test
	public void carouselShowsCamerasOnlineFirstAndOpensOne() throws Exception {
		Parent.signIn("list@test.example");
		long now = System.currentTimeMillis();
		// A lastSeen of 0 is what marks the nursery camera offline, so only its row should show
		// the offline circle.
		VmsStandIn.addCamera("list@test.example", "NURS1", "Nursery").lastSeen = 0;
		VmsStandIn.addCamera("list@test.example", "CRIB1", "Crib");
		VmsStandIn.addEvent("NURS1", now - 120000, "MOTION");
		VmsStandIn.addEvent("CRIB1", now - 10000, "AUDIO_PEAK");
		// The alert compares each camera's newest event with its stored last-watch time. The crib
		// event, 10 s old, is newer than the watch 60 s ago, so it shows. The nursery event, 120 s
		// old, is older, so it does not.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putLong("lastWatchNURS1", now - 60000).putLong("lastWatchCRIB1", now - 60000).commit();

		StreamListActivity list = Parent.list();
		// Crib comes before Nursery because online cameras are listed first; "Cameras" is also
		// among the screen's texts.
		assertEquals("[Crib, Nursery, Cameras]", Screens.texts(list).toString());
		View crib = Parent.item(list, "Crib"), nursery = Parent.item(list, "Nursery");
		assertEquals(View.GONE, crib.findViewById(R.id.offline_circle).getVisibility());
		assertEquals(View.VISIBLE, crib.findViewById(R.id.new_event_alert).getVisibility());
		assertEquals(View.VISIBLE, nursery.findViewById(R.id.offline_circle).getVisibility());
		assertEquals(View.GONE, nursery.findViewById(R.id.new_event_alert).getVisibility());
		// The thumbnail arrives asynchronously, so the test polls for a drawable instead of
		// asserting at once.
		assertTrue(Screens.waitFor(() -> ((ImageView) crib.findViewById(R.id.list_image)).getDrawable() != null, 10000));

		// The 30 s refresh: the nursery camera came online and has a new event.
		VmsStandIn.camera("NURS1").lastSeen = System.currentTimeMillis();
		VmsStandIn.addEvent("NURS1", System.currentTimeMillis(), "MOTION");
		// A nested non-static class takes its enclosing instance as a constructor argument, which
		// is why the constructor is looked up with StreamListActivity as its parameter.
		Constructor<?> refresh = Class.forName(StreamListActivity.class.getName() + "$CarouselRefreshTask")
				.getDeclaredConstructor(StreamListActivity.class);
		refresh.setAccessible(true);
		Thread refresher = new Thread((Runnable) refresh.newInstance(list));
		refresher.start();
		// Joining lets the refresh's backend calls finish; the row update can still be pending on
		// the main thread, which is why the next check polls.
		refresher.join();
		assertTrue(Screens.waitFor(() -> Parent.item(list, "Nursery").findViewById(R.id.offline_circle).getVisibility() == View.GONE, 10000));
		// The new event, stamped now, is newer than the last watch 60 s ago, so the nursery alert
		// turns on.
		assertEquals(View.VISIBLE, Parent.item(list, "Nursery").findViewById(R.id.new_event_alert).getVisibility());

		Parent.item(list, "Nursery").findViewById(R.id.list_image).performClick();
		Intent watch = Screens.nextStarted(10000);
		assertEquals(StreamWatchActivity2.class.getName(), watch.getComponent().getClassName());
		// The watch screen receives the whole camera as the serializable "currentResource" extra.
		assertEquals("NURS1", ((Camera2) watch.getSerializableExtra("currentResource")).getSerial());
	}

	@Test
	public void noCamerasShowsSetup() throws Exception {
		InvidyoStreamingServerApplication.debugEnabled = false;
		Parent.signIn("empty@test.example");
		// The mode is cleared here, and opening the list is expected to set it to PARENT.
		InvidyoStreamingServerApplication.setDeviceMode(null);
		// This is the baseline count, taken before the list starts its refresh.
		long refreshers = refreshThreads();
		ActivityController<StreamListActivity> c = Robolectric.buildActivity(StreamListActivity.class).setup();
		StreamListActivity list = c.get();
		assertTrue(Screens.waitFor(() -> Parent.shown(list, R.id.layout_no_result), 10000));
		assertFalse(Parent.shown(list, R.id.Layout_searching));
		assertFalse(Parent.shown(list, R.id.retry_button));
		assertEquals(list.getString(R.string.no_device2_alter), Parent.text(list, R.id.noDevice2));
		assertEquals(InvidyoStreamingServerApplication.DeviceMode.PARENT, InvidyoStreamingServerApplication.getDeviceMode());
		list.findViewById(R.id.setupButton).performClick();
		assertEquals(CameraSetupActivity.class.getName(), Screens.nextStarted(10000).getComponent().getClassName());
		// The closed list leaves no refresh thread behind.
		c.pause().stop().destroy();
		// Getting back to the baseline shows the refresh executor was shut down along with the
		// activity.
		assertTrue(Screens.waitFor(() -> refreshThreads() == refreshers, 10000));
	}

	/** Threads waiting for a scheduled task: the list's 30 s refresh. */
	static long refreshThreads() {
		// DelayedWorkQueue is the queue behind ScheduledThreadPoolExecutor, so idle scheduled
		// workers match. Other executors count too, which is why only a difference from a baseline
		// means anything.
		return Thread.getAllStackTraces().values().stream()
				.filter(s -> Arrays.stream(s).anyMatch(e -> e.getClassName().endsWith("DelayedWorkQueue"))).count();
	}
}
