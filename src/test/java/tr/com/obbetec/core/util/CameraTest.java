package tr.com.obbetec.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.VmsStandIn;
import tr.com.obbetec.core.Backend;
import tr.com.obbetec.core.model.Camera2;

/** A phone registered and set up as a camera, and a viewer listing and setting cameras. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
	@Before
	public void backend() throws Exception {
		Backend.start();
	}

	@Test
	public void phoneBecomesCamera() throws Exception {
		String user = Backend.login("baby@test.example");
		String serial = DeviceRegistrar.registerDevice("dev-1", null, "baby@test.example", "Pixel", "15", true, null);
		assertTrue(VmsClient.sendSetupInfo(serial, user, "Nursery", "10.0.0.5").startsWith("welcome|"));
		Camera2 camera = VmsClient.getStreamListBySerial(serial).get(0);
		assertTrue(camera.isSetup() && camera.hasFlash() && !camera.hasFaceDetection());
		assertEquals("Nursery", camera.getName());
		assertEquals("Android", camera.getPlatform());

		assertEquals("ok", VmsClient.sendHelloStatus(serial, user, "Nursery", "3", "4", "80", "10.0.0.5", false, true));
		assertEquals("3,4", VmsStandIn.camera(serial).audioStats);
		assertEquals("80", VmsStandIn.camera(serial).battery);
		VmsStandIn.camera(serial).restartRequested = true; // cleared only by a mobroxy_restarted hello
		assertEquals("ok", VmsClient.sendHelloStatus(serial, user, "Nursery", "0", "0", "79", null, true, false));
	}

	@Test
	public void unknownCameraIsRefused() throws Exception {
		String user = Backend.login("stranger@test.example");
		assertEquals("not_registered", VmsClient.sendSetupInfo("NOSUCHCAM", user, "Cam", "10.0.0.6"));
		assertTrue(VmsClient.getStreamListBySerial("NOSUCHCAM").isEmpty());
	}

	@Test
	public void viewerListsAndSetsCameras() {
		Backend.login("parent@test.example");
		long id = VmsStandIn.addCamera("parent@test.example", "CRIB1", "Crib").id;
		VmsStandIn.addCamera("parent@test.example", "CRIB2", "Hall").lastSeen = 0;
		assertEquals(2, VmsClient.getStreamList(true).size());
		Camera2 camera = VmsClient.getStreamListById(String.valueOf(id)).get(0);
		assertTrue(camera.isOnline() && "CRIB1".equals(camera.getSerial()));
		assertFalse(VmsClient.getStreamListBySerial("CRIB2").get(0).isOnline());

		assertEquals("success", Backend.status(VmsClient.setCameraOption("motion_detection", 2, "CRIB1")));
		assertEquals("success", Backend.status(VmsClient.setCameraOption("audio_detection", -1, "CRIB1")));
		assertEquals("success", Backend.status(VmsClient.setCameraOption("night_vision", 1, "CRIB1")));
		assertEquals("success", Backend.status(VmsClient.renameCamera("CRIB1", "Bedroom")));
		assertEquals("success", Backend.status(VmsClient.closeStream(String.valueOf(id), "0")));
		camera = VmsClient.getStreamListBySerial("CRIB1").get(0);
		assertEquals(2, camera.getMotionSensitivity());
		assertFalse(camera.isAudioEnabled());
		assertEquals(1, camera.getFlashMode());
		assertEquals("Bedroom", camera.getName());
		assertTrue(camera.isClosed());
		assertEquals("success", Backend.status(VmsClient.openStream(String.valueOf(id))));
		assertFalse(VmsClient.getStreamListBySerial("CRIB1").get(0).isClosed());
	}
}
