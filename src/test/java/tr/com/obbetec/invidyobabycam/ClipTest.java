package tr.com.obbetec.invidyobabycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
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
		// 320x240 NV21 frames, grey: all dark, and dark with a bright top-left quarter
		byte[] dark = new byte[115200], light = new byte[115200];
		Arrays.fill(dark, 76800, 115200, (byte) 128);
		System.arraycopy(dark, 0, light, 0, 115200);
		// Luma 200 in the first 160 columns of the first 120 rows: the top-left quarter.
		for (int row = 0; row < 120; row++)
			Arrays.fill(light, row * 320, row * 320 + 160, (byte) 200);
		shadowOf(Baby.device()).invokePreviewCallback(dark);
		long motion = System.currentTimeMillis();
		// A dark frame, then a light one: the change between them is the motion.
		shadowOf(Baby.device()).invokePreviewCallback(light);
		Thread.sleep(200);
		// A loud microphone level after the motion gives the noise peak.
		Baby.level = 20000;
		AtomicLong peak = ReflectionHelpers.getStaticField(FrameSink.class, "audioPeakTs");
		assertTrue(Screens.waitFor(() -> peak.get() != 0, 10000)); // the microphone thread heard it
		// the 8 s after the alarm, as frames stamped with their time; the clip is made and sent on the last one
		for (long time = System.currentTimeMillis(); time <= motion + 8100; time += 100)
			EncodingActivity.sendFrame(time / 100 % 2 == 0 ? light : dark, time, ImageFormat.NV21);

		List<Recording> events = VmsClient.getEventList(0, false, null, "CL1");
		assertEquals(1, events.size());
		// The peak is listed before the motion in the event's types.
		assertEquals(Arrays.asList(EventType.AUDIO_PEAK, EventType.MOTION), events.get(0).getEvents());
		// The clip starts about 2 s before the motion, give or take 1 s.
		assertEquals(motion / 1000 - 2, events.get(0).getStartTime() / 1000, 1);
		byte[] clip = Files.readAllBytes(VmsStandIn.events("CL1").get(0).clip.toPath());
		// Bytes 4 to 8 of an MP4 file hold "ftyp", the type of its first box.
		assertEquals("ftyp", new String(clip, 4, 4, "US-ASCII"));
		assertTrue(clip.length > 5000);
		// a bright frame of the clip shows the bright quarter where the camera had it
		try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(VmsStandIn.events("CL1").get(0).clip)) {
			grabber.start();
			double[] quarters = new double[4];
			// Reading stops at the first frame with a bright top-left quarter, that is, a light
			// frame.
			for (Frame frame; (frame = grabber.grabImage()) != null && quarters[0] < 150; )
				for (int q = 0; q < 4; q++)
					quarters[q] = brightness(frame, q % 2 * 160, q / 2 * 120);
			assertEquals(200, quarters[0], 20);
			for (int q = 1; q < 4; q++)
				assertEquals(0, quarters[q], 20);
		}
	}

	@Test
	public void aFrameThatDoesNotDecodeSendsNoClip() throws Exception {
		Baby.camera("broken@test.example", "CB1");
		FrameSink.init("CB1", RuntimeEnvironment.getApplication().getFilesDir(), 320, 240, 8000, 64000, 100000);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
		long motion = System.currentTimeMillis();
		FrameSink.addAudioSamples(new short[8000], motion, 8000);
		assertTrue(FrameSink.onMotionDetected(motion, EventType.MOTION));
		// Frames start 1 s before the alarm. The one at the alarm is cut to 100 bytes, so it does
		// not decode.
		for (long time = motion - 1000; time <= motion + 8100; time += 100) // the frame at the alarm is cut short
			FrameSink.addVideoFrame(time == motion ? Arrays.copyOf(jpeg.toByteArray(), 100) : jpeg.toByteArray(), time, ImageFormat.NV21);
		// No FTP upload may be made for the camera.
		assertTrue(VmsStandIn.requests().stream().noneMatch(r -> r.startsWith("ftp STOR CB1")));
	}

	/** The mean of the 160x120 quarter's bytes (BGR) at x, y. */
	static double brightness(Frame frame, int x, int y) {
		ByteBuffer pixels = (ByteBuffer) frame.image[0];
		long sum = 0;
		for (int row = y; row < y + 120; row++)
			for (int i = row * frame.imageStride + x * 3; i < row * frame.imageStride + (x + 160) * 3; i++)
				sum += pixels.get(i) & 0xFF;
		// 160 * 120 * 3 = 57600 bytes are averaged.
		return sum / (160 * 120 * 3.0);
	}
}
