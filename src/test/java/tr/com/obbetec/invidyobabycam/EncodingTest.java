/*
 * Starts the encoder activity for cameras seeded in VmsStandIn and checks that it uses the
 * backend's settings. It also checks that it reports its RTSP and HTTP servers ready and that it
 * opens the media relay. One test holds the backend's lock during setup to show that startup does
 * not block on the backend. Another works the pause, camera-switch, power-saving and back buttons.
 * Its RTSP checks go through a fresh relay each time the stream restarts.
 */
package tr.com.obbetec.invidyobabycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.net.Socket;

import standin.VmsStandIn;
import tr.com.obbetec.invidyobabycam.util.AppSettings;
import tr.com.obbetec.invidyobabycam.util.AppSettings.Sensitivity;
import tr.com.obbetec.invidyobabycam.util.AppSettings.VideoQuality;

/** The encoder screen: its start from the backend's settings, and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class EncodingTest extends Baby {
	@Test
	public void startTakesBackendSettingsBindsServersAndStreams() throws Exception {
		VmsStandIn.Camera camera = Baby.camera("start@test.example", "ST1");
		// The settings are seeded before the start. Motion 2 and quality 2 should come back as
		// HIGH, with a 640 preview width. Audio is left at its default, which reads as LOW.
		camera.motionSensitivity = 2;
		camera.videoQuality = 2;
		camera.face = false;
		camera.nightVision = 1;
		Baby.start(EncodingActivity.class);
		assertEquals(Sensitivity.HIGH, EncodingActivity.motionSensitivity);
		assertEquals(Sensitivity.LOW, EncodingActivity.audioSensitivity);
		assertEquals(VideoQuality.HIGH, EncodingActivity.videoQuality);
		assertEquals(640, AppSettings.getPreviewWidth());
		assertFalse(EncodingActivity.faceEnabled);
		// The seeded night vision of 1 reads back as 0, so the start writes night vision off to
		// the backend.
		assertEquals(0, camera.nightVision);
		// Both servers come up on other threads and report through atomic flags, so the test
		// polls.
		assertTrue(Screens.waitFor(() -> EncodingActivity.rtspReady.get() && EncodingActivity.httpReady.get(), 10000));
		assertNotNull(VmsStandIn.relay("ST1", false, 10000));
	}

	@Test
	public void startDoesNotWaitForABusyBackend() throws Exception {
		Baby.camera("busy@test.example", "BB1");
		long begin = System.currentTimeMillis();
		synchronized (VmsStandIn.class) { // while held, the backend answers no request
			Baby.started.add(Robolectric.buildActivity(EncodingActivity.class, new Intent()).setup());
			// Setup must return within 5 s even though the backend is blocked, so the activity
			// cannot be waiting on it.
			assertTrue(System.currentTimeMillis() - begin < 5000);
		}
		// This check comes after the lock is released, so the servers still come up once the
		// backend answers.
		assertTrue(Screens.waitFor(() -> EncodingActivity.rtspReady.get() && EncodingActivity.httpReady.get(), 10000));
	}

	@Test
	public void stopSwitchStartPowerSavingAndBack() throws Exception {
		Baby.camera("buttons@test.example", "BT1");
		EncodingActivity screen = Baby.start(EncodingActivity.class).get();
		Socket relay = VmsStandIn.relay("BT1", false, 10000);
		new Baby.Viewer(relay).call("DESCRIBE", "", "");
		// The DESCRIBE call makes the session open a camera; id 0 is the first one.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());

		screen.findViewById(R.id.buttonPauseEncoding).performClick();
		assertTrue(Screens.waitFor(() -> Screens.texts(screen).contains("Offline (buttons@test.example)"), 10000));
		assertTrue(Screens.texts(screen).contains("Start camera"));
		// Pausing shows the offline label and the "Start camera" button, and ends the RTSP
		// session's streaming.
		assertTrue(Screens.waitFor(() -> !Baby.rtspServer().getSession().isStreaming(), 10000));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.buttonSwitchCamera).getVisibility());
		screen.findViewById(R.id.buttonSwitchCamera).performClick();
		// Switching while stopped only marks a reset as needed and selects the front camera;
		// nothing opens until streaming resumes.
		assertTrue(Screens.waitFor(() -> EncodingActivity.rtspResetNeeded.get(), 10000));
		assertTrue(InvidyoStreamingServerApplication.isFrontCamera());

		screen.findViewById(R.id.buttonPauseEncoding).performClick();
		assertTrue(Screens.waitFor(() -> Screens.texts(screen).contains("Stop camera"), 10000));
		// Restarting replaces the old relay, so a new one is fetched and handed the old one.
		relay = Baby.newRelay("BT1", false, relay, 10000);
		new Baby.Viewer(relay).call("DESCRIBE", "", "");
		// The camera opened after the switch is id 1, the front one.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());

		screen.findViewById(R.id.buttonSavePower).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.power_saving_panel).getVisibility());
		// Power saving dims the window to 0.1 brightness; the second click hides the panel again.
		assertEquals(0.1f, screen.getWindow().getAttributes().screenBrightness, 0.001f);
		screen.findViewById(R.id.buttonSavePower).performClick();
		assertEquals(View.GONE, screen.findViewById(R.id.power_saving_panel).getVisibility());

		screen.onBackPressed();
		Intent next = Screens.nextStarted(10000);
		assertEquals(".MainActivity2", next.getComponent().getShortClassName());
		// Back finishes the screen, leaves the encoder paused, and starts MainActivity2.
		assertTrue(screen.isFinishing() && EncodingActivity.paused.get());
	}
}
