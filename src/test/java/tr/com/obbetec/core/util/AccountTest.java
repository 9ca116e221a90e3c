package tr.com.obbetec.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.VmsStandIn;
import tr.com.obbetec.core.Backend;

/** Sign-up, login, session and version check through VmsClient and VersionChecker. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	@Before
	public void backend() throws Exception {
		Backend.start();
	}

	@Test
	public void signUpThenLogIn() {
		String id = VmsClient.signUp("Ada", "Lovelace", "ada@test.example", "pw1");
		assertEquals(String.valueOf(VmsStandIn.account("ada@test.example").id), id);
		assertEquals("-14", VmsClient.signUp("Ada", "Lovelace", "ada@test.example", "pw2"));
		assertEquals(id, VmsClient.login("ada@test.example", "pw1"));
		assertEquals("failure", VmsClient.login("ada@test.example", "wrong"));
		VmsStandIn.addAccount("new@test.example", "pw", false);
		assertEquals("unverified", VmsClient.login("new@test.example", "pw"));
	}

	@Test
	public void sessionLastsUntilLogout() {
		Backend.login("keep@test.example");
		assertEquals("success", VmsClient.keepLogin("keep@test.example", "pw", "", null, false));
		assertTrue(VmsClient.logout("reg-keep"));
		assertEquals("refresh", VmsClient.keepLogin("keep@test.example", "pw", "", null, false));
		assertTrue(VmsClient.logout(null));
		assertEquals("failure", VmsClient.keepLogin("keep@test.example", "changed", "", null, false));
	}

	@Test
	public void socialAccountKeyedByToken() {
		assertEquals("failure", VmsClient.loginWithSocial("token-1", "google", false));
		String id = VmsClient.signUpWithSocial("token-1", "en", "google", false);
		assertEquals(id, VmsClient.loginWithSocial("token-1", "google", false));
	}

	@Test
	public void versionCheck() {
		assertEquals("none", VersionChecker.checkVersion("90004"));
	}

	@Test
	public void noReply() {
		VmsStandIn.silent = true;
		try {
			assertNull(VmsClient.login("ada@test.example", "pw1"));
			assertEquals("connection failed", VmsClient.keepLogin("ada@test.example", "pw1", "", null, false));
			assertEquals("networkfailure", VersionChecker.checkVersion("90004"));
			assertNull(VmsClient.getStreamList(true));
		} finally {
			VmsStandIn.silent = false;
		}
	}
}
