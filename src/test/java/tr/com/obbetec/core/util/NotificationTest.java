package tr.com.obbetec.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.VmsStandIn;
import tr.com.obbetec.core.Backend;
import tr.com.obbetec.core.model.PushSubscription;
import tr.com.obbetec.core.model.PushSubscription.PushType;

/** Push registration and a camera's notification settings through VmsClient. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	@Before
	public void backend() throws Exception {
		Backend.start();
	}

	@Test
	public void pushRegistrationAndSettings() throws Exception {
		Backend.login("push@test.example");
		VmsStandIn.addCamera("push@test.example", "NT1", "Crib");
		assertTrue(VmsClient.registerDevice("reg-1", false));
		List<PushSubscription> rows = VmsClient.getNotificationSettings("NT1", "reg-1");
		PushSubscription email = rows.get(0), phone = rows.get(1);
		assertEquals(PushType.EMAIL, email.getType());
		assertEquals("push@test.example", email.getName());
		assertFalse(email.getEnabled());
		assertEquals(PushType.ANDROID, phone.getType());
		assertTrue(phone.getDeviceSet());
		assertEquals("MOTION,FACE,AUDIO_PEAK", phone.getNotificationTypes());

		assertEquals("success", Backend.status(VmsClient.updateNotificationType(phone.getSubscriptionId(), ",FACE", "NT1")));
		assertEquals("success", Backend.status(VmsClient.updateEmailNotification(email.getSubscriptionId(), true, "NT1")));
		rows = VmsClient.getNotificationSettings("NT1", "");
		assertTrue(rows.get(0).getEnabled());
		assertEquals("FACE", rows.get(1).getNotificationTypes());

		assertTrue(VmsClient.logout("reg-1"));
		assertTrue(VmsStandIn.pushes("push@test.example").isEmpty());
	}
}
