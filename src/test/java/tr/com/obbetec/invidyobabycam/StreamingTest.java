package tr.com.obbetec.invidyobabycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.Socket;

import standin.VmsStandIn;
import tr.com.obbetec.core.util.VmsClient.EventType;
import tr.com.obbetec.invidyobabycam.servers.RtspServer;

/** The live stream through the relay, the relays' supervision, and hello. */
@RunWith(RobolectricTestRunner.class)
public class StreamingTest extends Baby {
	@Test
	public void mediaServerPlaysVideoAndAudio() throws Exception {
		Baby.camera("live@test.example", "LV1");
		EncodingActivity screen = Baby.start(EncodingActivity.class).get();
		Baby.Viewer media = new Baby.Viewer(VmsStandIn.relay("LV1", false, 10000));
		String sdp = media.call("DESCRIBE", "", "");
		assertTrue(sdp, sdp.contains("m=audio 0 RTP/AVP 8\r\na=rtpmap:8 PCMA/8000\r\na=control:rtsp://127.0.0.1:9086/trackID=0\r\n"));
		assertTrue(sdp, sdp.contains("m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
				+ "a=fmtp:96 packetization-mode=1;profile-level-id=42001e;sprop-parameter-sets=Z0IAHgEC,aM44gA==\r\n"));
		// Interleaved RTP puts audio on channel 0 and video on channel 2, with the odd channels
		// left for RTCP. That is why packet(0) and packet(2) below pick the two tracks.
		media.call("SETUP", "trackID=0", "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n");
		media.call("SETUP", "trackID=1", "Transport: RTP/AVP/TCP;unicast;interleaved=2-3\r\n");
		assertTrue(media.call("PLAY", "", "").startsWith("RTSP/1.0 200 OK"));
		assertEquals(1, RtspServer.viewerCount.get());

		// The low 7 bits of the second RTP byte are the payload type; 8 means the first audio
		// packet is PCMA.
		assertEquals(8, media.packet(0)[1] & 0x7F);
		// The encoder gets its input from these preview frames, so no video packet can arrive
		// before them.
		for (int i = 0; i < 3; i++)
			shadowOf(Baby.device()).invokePreviewCallback(new byte[115200]);
		byte[] rtp;
		// Byte 12 is the first payload byte after the 12-byte RTP header, and its low 5 bits are
		// the H.264 NAL type. The loop reads video packets until an IDR slice (type 5) and checks
		// that each packet before it still uses payload type 96.
		while (((rtp = media.packet(2))[12] & 0x1F) != 5)
			assertEquals(96, rtp[1] & 0x7F);
		assertEquals(0x80 | 96, rtp[1] & 0xFF); // the IDR slice ends the frame: marker set
		// With the 12-byte header removed, the IDR packet's payload must be exactly 22 bytes
		// shorter than Baby.ANNEX_B.
		assertEquals(Baby.ANNEX_B.length - 22, rtp.length - 12);

		media.call("TEARDOWN", "", "");
		// TEARDOWN takes the only viewer away, so the shared count drops from 1 back to 0.
		assertEquals(0, RtspServer.viewerCount.get());
		assertTrue(Screens.waitFor(() -> Screens.texts(screen).contains("Live for live@test.example"), 10000));
	}

	@Test
	public void relaysAreAuditedAndADeadOneRestarted() throws Exception {
		Baby.camera("relay@test.example", "RL2");
		EncodingActivity screen = Baby.start(EncodingActivity.class).get();
		// Two relays are asked for, one with false and one with true. The first socket is kept so
		// it can be closed later.
		Socket relay = VmsStandIn.relay("RL2", false, 10000);
		assertNotNull(VmsStandIn.relay("RL2", true, 10000));
		assertTrue(Screens.waitFor(() -> Screens.texts(screen).contains("Connected"), 10000));
		// The audit shows up as tunnel requests: GET-IP-PORT on ports 49997 and 49996, and
		// GET-TNL-STATE on 49997, all for RL2.
		assertTrue(VmsStandIn.requests().containsAll(java.util.Arrays.asList("tunnel:49997 GET-IP-PORT:RL2",
				"tunnel:49996 GET-IP-PORT:RL2", "tunnel:49997 GET-TNL-STATE:RL2")));
		// Closing the relay's socket makes it dead. The app must then open a new relay for RL2
		// within 20 s, which newRelay checks against the old socket.
		relay.close();
		assertNotNull(Baby.newRelay("RL2", false, relay, 20000));
	}

	@Test
	public void helloReportsBatteryAndItsRestartResetsRtsp() throws Exception {
		VmsStandIn.Camera camera = Baby.camera("hello@test.example", "HL1");
		camera.restartRequested = true;
		Baby.start(EncodingActivity.class);
		// Level 45 of scale 100 must show up in a hello as "battery:45}".
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 100));
		Socket relay = VmsStandIn.relay("HL1", false, 10000);
		assertTrue(Screens.waitFor(() -> hello("HL1", "battery:45}"), 30000));
		assertTrue(VmsStandIn.requests().stream().anyMatch(r -> r.startsWith("www.vms-host.example /vms/seam/resource/tunnelVersion enc=")));
		assertTrue(Screens.waitFor(() -> VmsStandIn.requests().contains("www.vms-host.example /vms/mobile/openstream id=" + camera.id), 20000));
		assertNotNull(Baby.newRelay("HL1", false, relay, 20000));
		assertTrue(Screens.waitFor(() -> !EncodingActivity.rtspResetting.get(), 10000));
		assertTrue(EncodingActivity.restartRequested.get());
		assertTrue(EncodingActivity.sendAlarm(System.currentTimeMillis(), EventType.MOTION));
	}

	@Test
	public void helloReportsTheMicrophoneLevels() throws Exception {
		Baby.camera("levels@test.example", "AL1");
		Baby.level = 1000;
		Baby.start(EncodingActivity.class);
		Baby.Viewer media = new Baby.Viewer(VmsStandIn.relay("AL1", false, 10000));
		media.play();
		media.drain();
		// At a steady level of 1000, the loudest and the mean sample are both 1000.
		assertTrue(Screens.waitFor(() -> hello("AL1", "value5=audio:1000,1000|"), 30000));
		Baby.level = 20000; // loudest and mean sample since the last hello
		assertTrue(Screens.waitFor(() -> hello("AL1", "value5=audio:20000,"), 30000));
	}

	/** Whether a hello of the camera, as the stand-in decrypted it, holds the text. */
	static boolean hello(String serial, String text) {
		// The "key=SERIAL," form with its comma keeps a serial such as HL1 from also matching
		// HL10.
		return VmsStandIn.requests().stream().anyMatch(r -> r.startsWith("tunnelVersion ") && r.contains("key=" + serial + ",") && r.contains(text));
	}
}
