package tr.com.obbetec.invidyobabycam;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.VmsStandIn;

/** Parent-side set-up: a viewer signed in as login leaves the app, the camera list, and the player the streams need; the parent-mode tests extend it. */
abstract class Parent {
	/** Starts the stand-in and clears what the parent screens keep in statics. */
	@Before
	public void reset() throws Exception {
		StartAndLoginTest.reset();
		// streamList is static and would carry the last test's cameras into list().
		StreamListActivity.streamList = null;
		mark = VmsStandIn.requests().size();
		// Cleared before the listener is set, so player() and the indexes of players count only
		// this test's players.
		players.clear();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	private static int mark;

	/** The backend requests of this test whose line holds the text, oldest first. */
	static List<String> requests(String part) {
		List<String> all = VmsStandIn.requests();
		return all.subList(mark, all.size()).stream().filter(r -> r.contains(part)).collect(Collectors.toList());
	}

	/** Every player the app created, oldest first. */
	static final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

	/** The state of the last player the app created. */
	static ShadowMediaPlayer.State player() {
		// Throws while no player exists; open() waits for players to be non-empty before calling
		// it.
		return players.get(players.size() - 1).getState();
	}

	/** Signed in as login leaves it (StartAndLoginTest.signIn), in parent mode. */
	static void signIn(String email) {
		StartAndLoginTest.signIn(email);
		// In parent mode the unique identifier is the user id, not the phone's own.
		InvidyoStreamingServerApplication.setUniqueIdentifier(InvidyoStreamingServerApplication.getAppUserId());
		InvidyoStreamingServerApplication.setDeviceMode(InvidyoStreamingServerApplication.DeviceMode.PARENT);
	}

	/** Lets the device's player open a URI the backend hands out (a clip plays 10 s). */
	static ShadowMediaPlayer.MediaInfo playable(String uri) {
		// Duration 10000 ms, preparation delay 0, so prepare completes as soon as the looper runs.
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), info);
		return info;
	}

	/** The live stream URI startstreaming gives for a camera. */
	static String live(String serial) {
		return "rtsp://" + VmsStandIn.MEDIA_HOST + "/live/" + serial;
	}

	/** Opens the camera list and waits until the carousel shows. */
	static StreamListActivity list() {
		StreamListActivity list = Robolectric.buildActivity(StreamListActivity.class).setup().get();
		Screens.waitFor(() -> list.findViewById(R.id.Layout_with_result).getVisibility() == View.VISIBLE, 10000);
		return list;
	}

	/** The carousel item showing that camera's name. */
	static View item(StreamListActivity list, String name) {
		ViewGroup carousel = list.findViewById(R.id.carousel);
		// Returns null when no item has the name; watch() then fails on the click.
		for (int i = 0; i < carousel.getChildCount(); i++)
			if (name.equals(((TextView) carousel.getChildAt(i).findViewById(R.id.title)).getText().toString()))
				return carousel.getChildAt(i);
		return null;
	}

	/** From the camera list, taps the camera and opens the watch screen it starts, refreshed. */
	static ActivityController<StreamWatchActivity2> watch(String name) {
		StreamListActivity list = list();
		item(list, name).findViewById(R.id.list_image).performClick();
		return open(Screens.nextStarted(10000));
	}

	/** Starts the watch screen the intent names and waits for its first refresh (events, buttons, header) and live stream URI. */
	static ActivityController<StreamWatchActivity2> open(Intent intent) {
		ActivityController<StreamWatchActivity2> c = Robolectric.buildActivity(StreamWatchActivity2.class, intent).setup();
		// Three things must hold: the event adapter is set, a player exists, and the newest one
		// has left IDLE.
		Screens.waitFor(() -> c.get().eventAdapter != null && !players.isEmpty() && player() != ShadowMediaPlayer.State.IDLE, 10000);
		settle();
		return c;
	}

	/** Runs the main looper and its clock (players, animations) until the condition holds; false on time-out. */
	static boolean until(BooleanSupplier condition, long timeoutMs) {
		return Screens.waitFor(() -> {
			// Unlike Screens.waitFor, this moves the looper clock 50 ms per round, so delayed
			// posts and player progress run too.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return condition.getAsBoolean();
		}, timeoutMs);
	}

	/** Lets posted work and the player's clock run on for a moment. */
	static void settle() {
		// Five rounds of about 100 ms real waiting and 200 ms looper time: about 0.5 s of wall
		// time and 1 s of clock.
		for (int i = 0; i < 5; i++) {
			Screens.waitFor(() -> false, 100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static boolean shown(android.app.Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
