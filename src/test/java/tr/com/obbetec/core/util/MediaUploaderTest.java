package tr.com.obbetec.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.VmsStandIn;
import tr.com.obbetec.core.Backend;
import tr.com.obbetec.core.model.Recording;
import tr.com.obbetec.core.util.VmsClient.EventType;

/** A motion clip uploaded by FTP as the camera does, and the refused login. */
@RunWith(RobolectricTestRunner.class)
public class MediaUploaderTest {
	@Before
	public void backend() throws Exception {
		Backend.start();
	}

	static File clip() throws Exception {
		File file = File.createTempFile("clip", ".mp4");
		Files.write(file.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
		return file;
	}

	@Test
	public void uploadedClipBecomesEvent() throws Exception {
		Backend.login("clips@test.example");
		VmsStandIn.addCamera("clips@test.example", "UP1", "Crib");
		File file = clip();
		long ts = 1700000000000L;
		MediaUploader.uploadMotionClip(file, ts, "UP1", Arrays.asList(EventType.MOTION, EventType.AUDIO_PEAK));
		assertFalse(file.exists());
		Recording event = VmsClient.getEventList(0, false, null, "UP1").get(0);
		assertEquals(ts, event.getStartTime());
		assertEquals(Arrays.asList(EventType.MOTION, EventType.AUDIO_PEAK), event.getEvents());
		assertEquals(8, VmsStandIn.events("UP1").get(0).clip.length());
	}

	@Test
	public void unknownCameraIsRefused() throws Exception {
		File file = clip();
		MediaUploader.uploadMotionClip(file, 1700000000000L, "NOCAM", Arrays.asList(EventType.MOTION));
		assertFalse(file.exists());
		assertTrue(VmsStandIn.requests().contains("ftp LOGIN refused"));
		assertTrue(VmsStandIn.events("NOCAM").isEmpty());
	}
}
