package tr.com.obbetec.invidyobabycam;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.VmsStandIn;

/**
 * The start: does the host's part and no more. Starts the backend stand-in, lets Robolectric create the
 * Application from the manifest and start the launcher activity, follows each screen the app starts, and prints
 * what the screen shows (its activity and visible texts) and saves a picture of it under target/.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Started before the activity is built, so the launcher's first calls to the backend find
		// it running.
		VmsStandIn.start();
		Activity screen = Robolectric.buildActivity(StartAppActivity.class).setup().get();
		for (int step = 1; step <= 5; step++) {
			// Waiting for the next start first gives this screen time to draw; on null the walk
			// ends once this screen is shown.
			Intent next = Screens.nextStarted(5000);
			show(step, screen);
			if (next == null)
				break;
			screen = Screens.launch(next);
		}
	}

	private static void show(int step, Activity screen) throws Exception {
		String picture = "target/screen-" + step + ".png";
		Screens.savePicture(screen, picture);
		System.out.println("Screen " + step + ": " + screen.getClass().getSimpleName() + " " + Screens.texts(screen, true)
				+ " (picture: " + picture + ")");
	}
}
