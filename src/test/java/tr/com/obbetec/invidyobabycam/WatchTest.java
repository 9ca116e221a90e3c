package tr.com.obbetec.invidyobabycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import standin.VmsStandIn;
import tr.com.obbetec.core.model.Camera2;
import tr.com.obbetec.core.util.VmsClient;

/** The watch screen's live part: the stream, leaving, retries, camera switching, full screen, push-to-talk, night vision, turning off. */
@RunWith(RobolectricTestRunner.class)
public class WatchTest extends Parent {
	@Test
	public void watchLiveSwitchAndFullScreen() throws Exception {
		Parent.signIn("live@test.example");
		VmsStandIn.Camera crib = VmsStandIn.addCamera("live@test.example", "LIVE1", "Crib");
		VmsStandIn.addCamera("live@test.example", "LIVE2", "Hall");
		// Only LIVE1 is made playable; LIVE2 is used only to check that switching picks the next
		// camera.
		Parent.playable(Parent.live("LIVE1"));

		ActivityController<StreamWatchActivity2> c = Parent.watch("Crib");
		StreamWatchActivity2 w = c.get();
		assertEquals("Crib - Live", Parent.text(w, R.id.live_header_text));
		// The first start asks for the stream with forcetoremote=false; replayAfterFailures shows
		// that the retry sets it to true.
		assertTrue(Parent.requests("startstreaming").get(0).endsWith("id=" + crib.id + "&client=rtsp&type=s&forcetoremote=false"));
		assertEquals(ShadowMediaPlayer.State.STARTED, Parent.player());
		// The loader image stays up until playback has started, so the test waits for it to hide.
		assertTrue(Screens.waitFor(() -> !Parent.shown(w, R.id.streamloaderimage), 10000));

		// Full screen turns the screen landscape, shows the landscape button bar and hides the
		// header. Back then undoes all three and leaves the activity open.
		w.findViewById(R.id.full_screen_button).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, w.getRequestedOrientation());
		assertTrue(Parent.shown(w, R.id.video_buttons_layout_land));
		assertFalse(Parent.shown(w, R.id.live_header_top));
		w.onBackPressed();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, w.getRequestedOrientation());
		assertFalse(Parent.shown(w, R.id.video_buttons_layout_land));
		assertTrue(Parent.shown(w, R.id.live_header_top));

		// Crib is the first camera, so only "next" is shown; clicking it starts a new watch screen
		// for LIVE2 and finishes this one.
		assertFalse(Parent.shown(w, R.id.live_header_prev));
		w.findViewById(R.id.live_header_next).performClick();
		Intent next = Screens.nextStarted(10000);
		assertEquals("LIVE2", ((Camera2) next.getSerializableExtra("currentResource")).getSerial());
		assertTrue(w.isFinishing());
		// Driving the lifecycle to destroy is what makes the screen send stopstreaming for Crib's
		// id.
		c.pause().stop().destroy();
		assertTrue(Screens.waitFor(() -> !Parent.requests("/stopstreaming id=" + crib.id + "&client=rtsp&type=s").isEmpty(), 10000));
	}

	@Test
	public void replayAfterFailures() throws Exception {
		Parent.signIn("retry@test.example");
		VmsStandIn.addCamera("retry@test.example", "FAIL1", "Crib");
		// The scheduled error (what=1, extra=0) fires 100 ms into playback, so each start of this
		// stream fails.
		Parent.playable(Parent.live("FAIL1")).scheduleErrorAtOffset(100, 1, 0);

		StreamWatchActivity2 w = Parent.watch("Crib").get();
		// After a failure the screen asks for the stream once more with forcetoremote=true. When
		// that also fails, it shows the error toast and the replay button and hides the loader.
		// That gives exactly two startstreaming requests.
		assertTrue(Parent.until(() -> Parent.shown(w, R.id.replay_button), 10000));
		assertEquals(w.getString(R.string.error_playing_video), ShadowToast.getTextOfLatestToast());
		assertFalse(Parent.shown(w, R.id.streamloaderimage));
		List<String> starts = Parent.requests("startstreaming");
		assertEquals(2, starts.size());
		assertTrue(starts.get(1).endsWith("forcetoremote=true"));

		// Registering the stream again without the error lets the replay click reach STARTED.
		Parent.playable(Parent.live("FAIL1"));
		w.findViewById(R.id.replay_button).performClick();
		assertTrue(Parent.until(() -> Parent.player() == ShadowMediaPlayer.State.STARTED, 10000));
		assertFalse(Parent.shown(w, R.id.replay_button));
	}

	@Test
	public void pushToTalkPostsRecordedAudio() throws Exception {
		Parent.signIn("ptt@test.example");
		VmsStandIn.Camera crib = VmsStandIn.addCamera("ptt@test.example", "PTT1", "Crib");
		Parent.playable(Parent.live("PTT1"));
		// Each read waits 20 ms and then fills the whole buffer with 7s, so the recorder gets a
		// steady stream of samples. A known byte can then be found in what the camera received.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				for (int i = 0; i < size; i++)
					data[offset + i] = 7;
				return size;
			}
		});
		StreamWatchActivity2 w = Parent.watch("Crib").get();
		View mic = w.findViewById(R.id.mic_button);
		// The mic button must be enabled for the touch events below to reach it.
		assertTrue(mic.isEnabled());
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// Held until the camera hears it.
		assertTrue(Screens.waitFor(() -> crib.pttAudio.size() > 4000, 10000));
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		// Letting go ends the post; the camera got the recorded samples.
		assertTrue(Screens.waitFor(() -> Parent.requests("/vms/live/PTT1/audio").size() == 1, 10000));
		synchronized (crib.pttAudio) {
			assertEquals(7, crib.pttAudio.toByteArray()[0]);
		}

		// A press the screen takes over (cancelled) ends the post too.
		int heard = crib.pttAudio.size();
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertTrue(Screens.waitFor(() -> crib.pttAudio.size() > heard + 4000, 10000));
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 5, 5, 0));
		// A cancelled press also finishes its post, which makes the second /audio request.
		assertTrue(Screens.waitFor(() -> Parent.requests("/vms/live/PTT1/audio").size() == 2, 10000));
	}

	/** A phone whose microphone cannot be opened: the recorder gets no buffer size. */
	@Implements(AudioRecord.class)
	public static class NoMicrophone {
		@Implementation
		protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
			return -1;
		}
	}

	@Test
	@Config(shadows = NoMicrophone.class)
	public void pushToTalkWithoutMicrophoneGivesTheSoundBack() throws Exception {
		Parent.signIn("nomic@test.example");
		VmsStandIn.addCamera("nomic@test.example", "PTT2", "Crib");
		Parent.playable(Parent.live("PTT2"));
		StreamWatchActivity2 w = Parent.watch("Crib").get();
		View mic = w.findViewById(R.id.mic_button);
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		// With no microphone, the record thread must end and the music stream must not stay muted
		// after the press.
		assertTrue(Screens.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof StreamWatchActivity2.PttRecordThread), 10000));
		assertFalse(((AudioManager) w.getSystemService(Context.AUDIO_SERVICE)).isStreamMute(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void nightVisionAndTurnOffForHours() throws Exception {
		Parent.signIn("power@test.example");
		VmsStandIn.Camera crib = VmsStandIn.addCamera("power@test.example", "POW1", "Crib");
		// hasFlash is set before the screen opens, so the camera it loads can use night vision.
		crib.hasFlash = true;
		Parent.playable(Parent.live("POW1"));
		StreamWatchActivity2 w = Parent.watch("Crib").get();

		ImageButton flash = w.findViewById(R.id.flash_button);
		flash.performClick();
		assertEquals(R.drawable.flash, shadowOf(flash.getDrawable()).getCreatedFromResId());
		assertTrue(Screens.waitFor(() -> crib.nightVision == 1, 10000));
		assertTrue(Screens.waitFor(() -> w.currentCamera.getFlashMode() == 1, 10000));
		flash.performClick();
		assertTrue(Screens.waitFor(() -> crib.nightVision == 0, 10000));
		assertEquals(R.drawable.flashoff, shadowOf(flash.getDrawable()).getCreatedFromResId());

		w.findViewById(R.id.turn_off_button).performClick();
		AlertDialog off = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		View dial = off.findViewById(R.id.time_picker);
		// The touch lands 50 px right of the dial's centre; the text check below expects that
		// point to read 3 hours.
		float x = dial.getWidth() / 2f + 50, y = dial.getHeight() / 2f;
		dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		assertEquals(w.getString(R.string.turnOffForHoursPlural, "3"), ((TextView) off.findViewById(R.id.turnOffForHoursText)).getText().toString());
		off.findViewById(R.id.turnOffSave).performClick();
		assertTrue(Screens.waitFor(() -> !off.isShowing(), 10000));
		// Saving posts closestream once, with the chosen 3 as its duration.
		assertEquals(1, Parent.requests("/closestream id=" + crib.id + "&duration=3").size());
		// A closed camera has no live stream: starting one gives back the camera itself.
		assertSame(w.currentCamera, VmsClient.startStreaming(w.currentCamera, false));
		// While the camera is closed, the header drops " - Live" and the no-video view shows the
		// closed message.
		assertEquals("Crib", Parent.text(w, R.id.live_header_text));
		assertEquals(w.getString(R.string.no_live_video_closed), Parent.text(w, R.id.noVideoTextView));
		assertTrue(Parent.shown(w, R.id.header_no_video_view));

		// On a closed camera the same button opens the turn-on dialog, whose save posts
		// openstream.
		w.findViewById(R.id.turn_off_button).performClick();
		AlertDialog on = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		on.findViewById(R.id.turnOnSave).performClick();
		assertTrue(Screens.waitFor(() -> !on.isShowing(), 10000));
		assertEquals(1, Parent.requests("/openstream id=" + crib.id).size());
		assertEquals("Crib - Live", Parent.text(w, R.id.live_header_text));
		assertEquals(w.getString(R.string.no_live_video), Parent.text(w, R.id.noVideoTextView));
		// Turning the camera on starts playback again with a second media player, so two players
		// exist and the latest one reaches STARTED.
		assertTrue(Parent.until(() -> Parent.players.size() == 2 && Parent.player() == ShadowMediaPlayer.State.STARTED, 10000));
	}
}
