/*
 * Runs one camera's settings round trip. From the watch screen in full screen, the settings
 * activity is built from the exact intent the watch screen started. Each control is then changed,
 * and the backend's camera record and request log are polled until every change has arrived.
 * Pressing back yields an intent with the updated Camera2. A watch screen opened from that intent
 * must come back in full screen, and must stay out of it after back and a later lifecycle refresh.
 */
package tr.com.obbetec.invidyobabycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.VmsStandIn;
import tr.com.obbetec.core.model.Camera2;

/** Camera settings opened from the watch screen, each change sent, and back to the watch screen with them. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest extends Parent {
	/** Moves the bar and lets go of it, as a finger does. */
	static void slide(CameraSettingsActivity s, int id, int progress) {
		SeekBar bar = s.findViewById(id);
		bar.setProgress(progress);
		// setProgress alone does not fire onStopTrackingTouch; calling it through the shadow's
		// listener copies lifting a finger, which is when the activity sends the value.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	@Test
	public void changeSettingsAndReturnToWatch() throws Exception {
		Parent.signIn("settings@test.example");
		VmsStandIn.Camera cam = VmsStandIn.addCamera("settings@test.example", "SET1", "Crib");
		// With face support on, the face switch is expected to load checked along with motion and
		// voice.
		cam.hasFace = true;
		Parent.playable(Parent.live("SET1"));
		StreamWatchActivity2 w = Parent.watch("Crib").get();
		w.findViewById(R.id.full_screen_button).performClick();
		w.findViewById(R.id.settings_button_land).performClick();
		Intent open = Screens.nextStarted(10000);
		// Opening settings from the landscape button passes "land", so settings knows the
		// orientation to return to.
		assertEquals("land", open.getStringExtra("orientation"));

		CameraSettingsActivity s = Robolectric.buildActivity(CameraSettingsActivity.class, open).setup().get();
		Switch motion = s.findViewById(R.id.motionDetectionSwitch), email = s.findViewById(R.id.informViaMailSwitch);
		assertTrue(Screens.waitFor(motion::isEnabled, 10000));
		// Exactly one push to the account is expected by the time the switches are enabled.
		assertEquals(1, VmsStandIn.pushes("settings@test.example").size());
		assertTrue(motion.isChecked() && ((Switch) s.findViewById(R.id.faceDetectionSwitch)).isChecked()
				&& ((Switch) s.findViewById(R.id.voiceDetectionSwitch)).isChecked() && !email.isChecked());
		assertEquals(100, ((SeekBar) s.findViewById(R.id.faceDetectionSeekBar)).getProgress());

		s.findViewById(R.id.camera_name).performClick();
		AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) rename.findViewById(R.id.camera_name_edit_text)).setText("Nursery");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The rename is sent off the main thread, so the test polls the backend record and the
		// toast instead of checking right after the click.
		assertTrue(Screens.waitFor(() -> "Nursery".equals(cam.name), 10000));
		assertTrue(Screens.waitFor(() -> ShadowToast.showedToast(s.getString(R.string.cameraNameUpdateSuccessful)), 10000));
		assertEquals("Nursery", Parent.text(s, R.id.camera_name));

		slide(s, R.id.videoQualitySeekBar, 40);
		// The bar snaps, so 40 becomes 50, and the backend later reads that as video quality 1.
		assertEquals(50, ((SeekBar) s.findViewById(R.id.videoQualitySeekBar)).getProgress());
		slide(s, R.id.motionSensitivitySeekBar, 90);
		slide(s, R.id.audioSensitivitySeekBar, 10);
		slide(s, R.id.faceDetectionSeekBar, 20);
		motion.setChecked(false);
		email.setChecked(true);
		// The e-mail switch is matched by the account id with value=true.
		String emailOn = "id=" + VmsStandIn.account("settings@test.example").id + "&value=true";
		// Motion sensitivity 90 arrives as 2. After the audio and face slides and the motion
		// switch going off, the backend holds audio and face off.
		assertTrue(Screens.waitFor(() -> cam.videoQuality == 1 && cam.motionSensitivity == 2 && !cam.audio && !cam.face
				&& Parent.requests("&notificationtypes=").size() == 1 && Parent.requests(emailOn).size() == 1, 10000));
		// %2C is an encoded comma; MOTION is missing from the notification-types list because its
		// switch was turned off.
		assertTrue(Parent.requests("&notificationtypes=").get(0).contains("&notificationtypes=FACE%2CAUDIO_PEAK&"));

		s.onBackPressed();
		Intent back = Screens.nextStarted(10000);
		Camera2 changed = (Camera2) back.getSerializableExtra("currentResource");
		assertEquals("Nursery", changed.getName());
		assertTrue(changed.getVideoQuality() == 1 && changed.getMotionSensitivity() == 2 && !changed.isAudioEnabled() && !changed.isFaceEnabled());

		// Back in full screen as it was left; once left, a later refresh keeps it left.
		ActivityController<StreamWatchActivity2> c = Parent.open(back);
		StreamWatchActivity2 w2 = c.get();
		assertEquals("Nursery - Live", Parent.text(w2, R.id.live_header_text));
		assertFalse(Parent.shown(w2, R.id.face_events_wrapper));
		// fullScreenPosition 0 means full screen was restored; -1 means it was left.
		assertEquals(0, w2.fullScreenPosition);
		w2.onBackPressed();
		// The adapter is captured so that a new adapter object can mark the refresh after restart
		// as done.
		Object adapter = w2.eventAdapter;
		c.pause().stop().restart().start().resume();
		assertTrue(Parent.until(() -> w2.eventAdapter != adapter, 10000));
		assertEquals(-1, w2.fullScreenPosition);
	}
}
