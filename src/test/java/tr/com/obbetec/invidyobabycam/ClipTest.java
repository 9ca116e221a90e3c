package tr.com.obbetec.invidyobabycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import standin.VmsStandIn;
import tr.com.obbetec.core.model.Recording;
import tr.com.obbetec.core.util.VmsClient;
import tr.com.obbetec.core.util.VmsClient.EventType;
import tr.com.obbetec.invidyobabycam.streaming.FrameSink;

/** A motion alarm, with a noise peak after it, becomes a clip uploaded by FTP and listed as the camera's event. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClipTest extends Baby {
	@Test
	public void alarmsBecomeAnUploadedClip() throws Exception {
		VmsStandIn.Camera camera = Baby.camera("clip@test.example", "CL1");
		camera.videoQuality = 1;
		Baby.start(EncodingActivity.class);
		Baby.Viewer media = new Baby.Viewer(VmsStandIn.relay("CL1", false, 10000));
		media.play();
		media.drain();
		byte[] dark = new byte[115200], light = new byte[115200];
		Arrays.fill(light, 0, 76800, (byte) 200);
		shadowOf(Baby.device()).invokePreviewCallback(dark);
		long motion = System.currentTimeMillis();
		shadowOf(Baby.device()).invokePreviewCallback(light);
		Thread.sleep(200);
		Baby.level = 20000;
		AtomicLong peak = ReflectionHelpers.getStaticField(FrameSink.class, "audioPeakTs");
		assertTrue(Screens.waitFor(() -> peak.get() != 0, 10000)); // the microphone thread heard it
		// the 8 s after the alarm, as frames stamped with their time; the clip is made and sent on the last one
		for (long time = System.currentTimeMillis(); time <= motion + 8100; time += 100)
			EncodingActivity.sendFrame(time / 100 % 2 == 0 ? light : dark, time, ImageFormat.NV21);

		List<Recording> events = VmsClient.getEventList(0, false, null, "CL1");
		assertEquals(1, events.size());
		assertEquals(Arrays.asList(EventType.AUDIO_PEAK, EventType.MOTION), events.get(0).getEvents());
		assertEquals(motion / 1000 - 2, events.get(0).getStartTime() / 1000, 1);
		byte[] clip = Files.readAllBytes(VmsStandIn.events("CL1").get(0).clip.toPath());
		assertEquals("ftyp", new String(clip, 4, 4, "US-ASCII"));
		assertTrue(clip.length > 5000);
	}
}
