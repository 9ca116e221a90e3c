package tr.com.obbetec.core.util;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.VmsStandIn;
import tr.com.obbetec.core.util.VmsClient.EventType;

/** A motion clip of a camera the backend does not know (its FTP login is refused), and with the server out of reach. */
@RunWith(RobolectricTestRunner.class)
public class MediaUploaderTest {
	@Test
	public void unknownCameraIsRefused() throws Exception {
		VmsStandIn.start();
		File file = File.createTempFile("clip", ".mp4");
		// Eight bytes shaped like the start of an MP4 file.
		Files.write(file.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
		MediaUploader.uploadMotionClip(file, 1700000000000L, "NOCAM", Arrays.asList(EventType.MOTION));
		assertTrue(file.exists()); // kept: the clip is not lost
		assertTrue(VmsStandIn.requests().contains("ftp LOGIN refused"));
		// A refused login means no STOR for this camera, so nothing is transferred.
		assertTrue(VmsStandIn.requests().stream().noneMatch(r -> r.startsWith("ftp STOR NOCAM")));
	}

	@Test
	public void unreachableServerFailsTheUpload() throws Exception {
		File file = File.createTempFile("clip", ".mp4");
		String host = ServerConstants.serverHost;
		// This is a static, so finally has to restore it for the tests that follow.
		ServerConstants.serverHost = "offline.example"; // a name the phone cannot look up
		try {
			MediaUploader.uploadMotionClip(file, 1700000000000L, "NOCAM", Arrays.asList(EventType.MOTION));
			fail("upload reported as run");
		} catch (UnknownHostException expected) {
		} finally {
			ServerConstants.serverHost = host;
		}
		// The lookup failure reaches the caller and the clip stays on disk.
		assertTrue(file.exists());
	}
}
