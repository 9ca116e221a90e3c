/*
 * Checks that VmsClient gives "ERROR" for the tunnel address of a camera VmsStandIn does not know,
 * and null and -1 when VmsStandIn.silent is set.
 */
package tr.com.obbetec.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.VmsStandIn;
import tr.com.obbetec.core.util.VmsClient;

/** The camera's tunnel (GET-IP-PORT, GET-TNL-STATE) for an unknown camera and with no reply. */
@RunWith(RobolectricTestRunner.class)
public class StreamRelayTest {
	@Test
	public void noTunnelWithoutCameraOrReply() throws Exception {
		VmsStandIn.start();
		assertEquals("ERROR", VmsClient.fetchTunnelIpPort("NOSUCHCAM", true));
		// Silent is static, so the finally block clears it for later tests.
		VmsStandIn.silent = true;
		try {
			assertNull(VmsClient.fetchTunnelIpPort("RL1", true));
			assertEquals(-1, VmsClient.queryTunnelState("RL1", true));
		} finally {
			VmsStandIn.silent = false;
		}
	}
}
