package tr.com.obbetec.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.VmsStandIn;
import tr.com.obbetec.core.Backend;
import tr.com.obbetec.core.model.Camera2;
import tr.com.obbetec.core.model.PersonEvent;
import tr.com.obbetec.core.model.Recording;
import tr.com.obbetec.core.util.VmsClient.EventType;

/** The event timeline, counts, streams and faces a viewer reads through VmsClient. */
@RunWith(RobolectricTestRunner.class)
public class EventTest {
	@Before
	public void backend() throws Exception {
		Backend.start();
	}

	@Test
	public void eventsArePagedAndCounted() {
		Backend.login("events@test.example");
		long cameraId = VmsStandIn.addCamera("events@test.example", "EV1", "Crib").id;
		long now = System.currentTimeMillis();
		long newest = 0;
		for (int i = 11; i >= 0; i--)
			newest = VmsStandIn.addEvent("EV1", now - i * 60000L, i % 3 == 0 ? "FACE" : "MOTION").id;
		List<Recording> page = VmsClient.getEventList(0, false, null, "EV1");
		assertEquals(10, page.size());
		assertEquals(newest, page.get(0).getId());
		assertEquals(Arrays.asList(EventType.FACE), page.get(0).getEvents());
		assertEquals(2, VmsClient.getEventList(1, false, null, "EV1").size());

		Map<EventType, Integer> counts = VmsClient.getEventCounts("EV1", now - ServerConstants.licenseCacheMs, null, true);
		assertEquals(12, (int) counts.get(null));
		assertEquals(4, (int) counts.get(EventType.FACE));
		assertEquals(8, (int) counts.get(EventType.MOTION));

		assertEquals(String.valueOf(cameraId), VmsClient.getEventInfo(String.valueOf(newest)).get(1));
	}

	@Test
	public void liveStreamStartsAndStops() {
		Backend.login("watch@test.example");
		VmsStandIn.addCamera("watch@test.example", "ST1", "Crib");
		Camera2 camera = VmsClient.getStreamListBySerial("ST1").get(0);
		Recording live = VmsClient.startStreaming(camera, false);
		assertEquals("rtsp://www.streaming-host.example/live/ST1", live.getPlaylistUri());
		assertEquals("http://www.streaming-host.example/vms/live/ST1/audio", live.getAudioUri());
		assertTrue(VmsStandIn.camera("ST1").streaming);
		assertTrue(VmsClient.stopStreaming(live));
		assertFalse(VmsStandIn.camera("ST1").streaming);

		VmsClient.closeStream(String.valueOf(camera.getId()), "1");
		assertSame(camera, VmsClient.startStreaming(camera, false));
	}

	@Test
	public void facesAreLabelled() {
		Backend.login("faces@test.example");
		VmsStandIn.addCamera("faces@test.example", "FC1", "Crib");
		long eventId = VmsStandIn.addEvent("FC1", System.currentTimeMillis(), "FACE", "MOTION").id;
		PersonEvent face = VmsClient.getLastSeenPersons(0, "FC1", null).get(0);
		assertNull(face.getPersonId());
		assertEquals(eventId, (long) face.getEventId());

		VmsClient.labelPerson("label", null, "Grandma", Arrays.asList(face.getId()));
		PersonEvent person = VmsClient.getLabeledPersons().get(0);
		assertEquals("Grandma", person.getName());
		assertEquals(face.getId(), VmsClient.getPersonFaces(person.getPersonId(), null).get(0).getId());
		assertEquals("Grandma", VmsClient.getEventList(0, false, null, "FC1").get(0).getPersonName());

		VmsClient.labelPerson("notaface", null, null, Arrays.asList(face.getId()));
		assertTrue(VmsClient.getLastSeenPersons(0, "FC1", null).get(0).isHidden());
	}
}
