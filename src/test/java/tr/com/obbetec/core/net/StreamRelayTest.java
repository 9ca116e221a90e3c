package tr.com.obbetec.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.VmsStandIn;
import tr.com.obbetec.core.Backend;
import tr.com.obbetec.core.util.VmsClient;

/** The camera's tunnel: GET-IP-PORT, the relay to the media server, GET-TNL-STATE. */
@RunWith(RobolectricTestRunner.class)
public class StreamRelayTest {
	@Before
	public void backend() throws Exception {
		Backend.start();
	}

	static String read(InputStream in, int n) throws Exception {
		byte[] b = new byte[n];
		for (int off = 0, r; off < n; off += r)
			if ((r = in.read(b, off, n - off)) < 0)
				break;
		return new String(b, StandardCharsets.US_ASCII);
	}

	@Test
	public void relayCarriesRtspBothWays() throws Exception {
		Backend.login("relay@test.example");
		VmsStandIn.addCamera("relay@test.example", "RL1", "Crib");
		assertEquals(-1, VmsClient.queryTunnelState("RL1", false));
		String[] ipPort = VmsClient.fetchTunnelIpPort("RL1", false).split(":");
		assertEquals(VmsStandIn.MEDIA_HOST, ipPort[0]);

		try (ServerSocket rtspServer = new ServerSocket(0)) {
			StreamRelay relay = new StreamRelay("127.0.0.1", rtspServer.getLocalPort(), ipPort[0], Integer.valueOf(ipPort[1]));
			relay.start();
			Socket phone = rtspServer.accept();
			Socket media = VmsStandIn.relay("RL1", false, 10000);
			assertEquals(0, VmsClient.queryTunnelState("RL1", false));
			String request = "OPTIONS rtsp://127.0.0.1/ RTSP/1.0\r\nCSeq: 1\r\n\r\n";
			media.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
			assertEquals(request, read(phone.getInputStream(), request.length()));
			String reply = "RTSP/1.0 200 OK\r\nCSeq: 1\r\n\r\n";
			phone.getOutputStream().write(reply.getBytes(StandardCharsets.US_ASCII));
			assertEquals(reply, read(media.getInputStream(), reply.length()));
			relay.setRunning(false);
			media.close();
			relay.join(10000);
			assertTrue(!relay.isAlive() && VmsClient.queryTunnelState("RL1", false) == -1);
		}
	}

	@Test
	public void noTunnelWithoutCameraOrReply() {
		assertEquals("ERROR", VmsClient.fetchTunnelIpPort("NOSUCHCAM", true));
		VmsStandIn.silent = true;
		try {
			assertNull(VmsClient.fetchTunnelIpPort("RL1", true));
			assertEquals(-1, VmsClient.queryTunnelState("RL1", true));
		} finally {
			VmsStandIn.silent = false;
		}
	}
}
