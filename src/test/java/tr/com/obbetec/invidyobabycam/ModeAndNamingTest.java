/*
 * Robolectric tests of the mode choice screen and of a new baby-side phone being registered and
 * named, run against the VmsStandIn backend. Each test signs in first through
 * StartAndLoginTest.signIn. It then starts screens with Baby.start or Screens.launch and reads
 * which activity the app started next from the Robolectric shadow application. The naming test
 * changes fields on the backend's camera record between taps, so the same naming intent meets a
 * refused setup, then a held one, then an accepted one.
 */
package tr.com.obbetec.invidyobabycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.VmsStandIn;
import tr.com.obbetec.invidyobabycam.InvidyoStreamingServerApplication.DeviceMode;

/** Mode choice, and a new phone registered and named as a camera. */
@RunWith(RobolectricTestRunner.class)
public class ModeAndNamingTest extends Baby {
	@Test
	public void modeChoiceLeadsOnAndIsKept() {
		StartAndLoginTest.signIn("mode@test.example");
		Activity main = Baby.start(MainActivity2.class).get();
		// The same main activity takes both clicks, and only after the encoding choice is it
		// checked to be finishing.
		main.findViewById(R.id.buttonStartWatching).performClick();
		assertEquals(".StreamListActivity", StartAndLoginTest.started(10000));
		main.findViewById(R.id.buttonStartEncoding).performClick();
		assertEquals(".EncodingActivity", StartAndLoginTest.started(10000));
		assertTrue(main.isFinishing());
		// Clearing the static field makes getDeviceMode look for the mode again; getting BABY back
		// shows the encoding choice was kept beyond that field.
		ReflectionHelpers.setStaticField(InvidyoStreamingServerApplication.class, "deviceMode", null);
		assertEquals(DeviceMode.BABY, InvidyoStreamingServerApplication.getDeviceMode());
	}

	@Test
	public void newPhoneIsRegisteredThenNamed() throws Exception {
		VmsStandIn.Account user = StartAndLoginTest.signIn("name@test.example");
		Baby.start(EncodingActivity.class);
		// The camera record on the backend is looked up by the app's unique identifier, read after
		// EncodingActivity has started.
		String serial = InvidyoStreamingServerApplication.getUniqueIdentifier();
		VmsStandIn.Camera camera = VmsStandIn.camera(serial);
		Intent naming = Screens.nextStarted(10000);
		assertEquals(".StreamNameActivity", naming.getComponent().getShortClassName());
		// An unnamed phone is sent to the naming screen first, and Baby.rtspServer() is still null
		// at this point.
		assertNull(Baby.rtspServer());

		camera.ownerId = 0; // the backend no longer counts it as this user's: setup refused
		Activity screen = Screens.launch(naming);
		((TextView) screen.findViewById(R.id.textName)).setText("Crib");
		screen.findViewById(R.id.next_button).performClick();
		// A refused setup shows both quoted toasts and starts no next activity, so the phone stays
		// on the naming screen.
		assertTrue(Screens.waitFor(() -> ShadowToast.showedToast("Lütfen internet bağlantınızı kontrol edin"), 10000));
		assertTrue(ShadowToast.showedToast("Kamera kayıtlı değil"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		camera.ownerId = user.id;
		camera.setupHeld = true; // the backend takes the setup but keeps reporting the camera as not set up
		ShadowToast.reset();
		Activity held = Screens.launch(naming);
		held.findViewById(R.id.next_button).performClick();
		// A held setup is given 20 s, twice the usual wait, and ends in the same first toast as
		// the refused case while the result layout stays visible.
		assertTrue(Screens.waitFor(() -> ShadowToast.showedToast("Lütfen internet bağlantınızı kontrol edin"), 20000));
		assertEquals(View.VISIBLE, held.findViewById(R.id.Layout_with_result).getVisibility());

		camera.setupHeld = false;
		screen = Screens.launch(naming);
		((TextView) screen.findViewById(R.id.textName)).setText("Crib");
		screen.findViewById(R.id.next_button).performClick();
		assertEquals(".EncodingActivity", StartAndLoginTest.started(10000));
		// The accepted setup appears as a tunnelVersion setting_up request keyed by the serial,
		// whose value4 ends in false, the user id and the typed name, e.g. false:42:Crib for user
		// 42.
		assertTrue(VmsStandIn.requests().stream().anyMatch(r -> r.startsWith("tunnelVersion {action=setting_up, key=" + serial + ",")
				&& r.endsWith(", value4=false:" + user.id + ":Crib}")));
	}
}
