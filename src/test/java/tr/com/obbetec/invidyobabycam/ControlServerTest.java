/*
 * Exercises the phone's HTTP control endpoints while the encoder activity runs. A media relay is
 * opened and played first. A second relay then carries HTTP requests, whose effects are read from
 * EncodingActivity's static fields and the shadow camera's flash mode. The test also covers a
 * direct local connection that half-closes and chunked audio played on an AudioTrack. Last, it
 * checks that a stream-profile change reopens the stream at the backend and finishes its reset.
 */
package tr.com.obbetec.invidyobabycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.net.Socket;

import standin.VmsStandIn;
import tr.com.obbetec.invidyobabycam.util.AppSettings;
import tr.com.obbetec.invidyobabycam.util.AppSettings.Sensitivity;
import tr.com.obbetec.invidyobabycam.util.AppSettings.VideoQuality;

/** The phone's HTTP control server, reached through its relay as the media server reaches it. */
@RunWith(RobolectricTestRunner.class)
public class ControlServerTest extends Baby {
	@Test
	public void mediaServerControlsThePhone() throws Exception {
		VmsStandIn.Camera camera = Baby.camera("control@test.example", "CT1");
		Baby.start(EncodingActivity.class);
		// Level 60 on a scale of 100 should come out as 60.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 60).putExtra("scale", 100));
		assertTrue(Screens.waitFor(() -> Integer.valueOf(60).equals(EncodingActivity.batteryLevel), 10000));
		Baby.Viewer media = new Baby.Viewer(VmsStandIn.relay("CT1", false, 10000));
		media.play();
		media.drain();
		// The relay opened with true is the one every HTTP request below goes through; the media
		// relay is opened first.
		Socket http = VmsStandIn.relay("CT1", true, 10000);

		assertEquals("battery=60", Baby.http(http, "GET /batteryValue"));
		try (Socket client = new Socket("127.0.0.1", AppSettings.getHttpPort())) { // a client that closes its side is answered and let go
			client.setSoTimeout(10000);
			client.getOutputStream().write("GET /batteryValue HTTP/1.1\r\n\r\n".getBytes("US-ASCII"));
			// Half-closing sends end-of-stream to the server. readAllBytes returns only once the
			// server closes, so a server that kept the socket open would hit the 10 s read
			// timeout.
			client.shutdownOutput();
			assertTrue(new String(client.getInputStream().readAllBytes(), "US-ASCII").contains("battery=60"));
		}
		// Flash starts off (0); value 1 sets torch mode and value 0 sets flash off.
		assertEquals("value=0", Baby.http(http, "GET /flashValue"));
		Baby.http(http, "GET /flash?value=1");
		assertTrue(Screens.waitFor(() -> Camera.Parameters.FLASH_MODE_TORCH.equals(Baby.device().getParameters().getFlashMode()), 10000));
		assertEquals("value=1", Baby.http(http, "GET /flashValue"));
		Baby.http(http, "GET /flash?value=0");
		assertTrue(Screens.waitFor(() -> Camera.Parameters.FLASH_MODE_OFF.equals(Baby.device().getParameters().getFlashMode()), 10000));
		assertFalse(EncodingActivity.flashOn.get()); // else the next stream start lights it again

		// Value 2 maps to HIGH and value 0 to LOW, as the asserts below show.
		Baby.http(http, "GET /sensitivity?type=motion&value=2");
		Baby.http(http, "GET /sensitivity?type=audio&value=0");
		assertEquals(Sensitivity.HIGH, EncodingActivity.motionSensitivity);
		assertEquals(Sensitivity.LOW, EncodingActivity.audioSensitivity);
		Baby.http(http, "GET /detection?type=face&value=false");
		Baby.http(http, "GET /detection?type=motion&value=false");
		Baby.http(http, "GET /detection?type=audio&value=false");
		// All three detections are switched off first, so turning motion back on proves one type
		// can be enabled alone.
		assertFalse(EncodingActivity.faceEnabled || EncodingActivity.motionEnabled || EncodingActivity.audioEnabled);
		Baby.http(http, "GET /detection?type=motion&value=true");
		assertTrue(EncodingActivity.motionEnabled);

		ByteArrayOutputStream played = new ByteArrayOutputStream();
		ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.write(audio, 0, audio.length));
		// The chunked body is an 8-byte chunk, then a 4-byte chunk, then the zero-size chunk that
		// ends it.
		http.getOutputStream().write(("POST /CT1/audio HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n"
				+ "8\r\nabcdefgh\r\n4\r\nijkl\r\n0\r\n\r\n").getBytes("US-ASCII"));
		// The listener receives only decoded payload, so 8 + 4 = 12 bytes with the chunk framing
		// removed.
		assertTrue(Screens.waitFor(() -> played.size() == 12, 10000));
		assertEquals("abcdefghijkl", played.toString("US-ASCII"));

		// Quality 2 maps to HIGH. The change makes the phone call openstream with the camera id
		// and then clear rtspResetting once the reset is done.
		Baby.http(http, "GET /streamProfile?quality=2");
		assertEquals(VideoQuality.HIGH, EncodingActivity.videoQuality);
		assertTrue(Screens.waitFor(() -> VmsStandIn.requests().contains("www.vms-host.example /vms/mobile/openstream id=" + camera.id), 10000));
		assertTrue(Screens.waitFor(() -> !EncodingActivity.rtspResetting.get(), 10000));
	}
}
