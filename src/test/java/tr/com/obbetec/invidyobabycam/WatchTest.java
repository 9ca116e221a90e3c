package tr.com.obbetec.invidyobabycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import standin.VmsStandIn;
import tr.com.obbetec.core.model.Camera2;

/** The watch screen's live part: the stream, leaving, retries, camera switching, full screen, push-to-talk. */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {
	@Before
	public void setUp() throws Exception {
		Parent.reset();
	}

	@Test
	public void watchLiveSwitchAndFullScreen() throws Exception {
		Parent.signIn("live@test.example");
		VmsStandIn.Camera crib = VmsStandIn.addCamera("live@test.example", "LIVE1", "Crib");
		VmsStandIn.addCamera("live@test.example", "LIVE2", "Hall");
		Parent.playable(Parent.live("LIVE1"));

		ActivityController<StreamWatchActivity2> c = Parent.watch("Crib");
		StreamWatchActivity2 w = c.get();
		assertEquals("Crib - Live", Parent.text(w, R.id.live_header_text));
		assertTrue(Parent.requests("startstreaming").get(0).endsWith("id=" + crib.id + "&client=rtsp&type=s&forcetoremote=false"));
		assertEquals(ShadowMediaPlayer.State.STARTED, Parent.player());
		assertTrue(Screens.waitFor(() -> !Parent.shown(w, R.id.streamloaderimage), 3000));
		assertTrue(crib.streaming);

		w.findViewById(R.id.full_screen_button).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, w.getRequestedOrientation());
		assertTrue(Parent.shown(w, R.id.video_buttons_layout_land));
		assertFalse(Parent.shown(w, R.id.live_header_top));
		w.onBackPressed();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, w.getRequestedOrientation());
		assertFalse(Parent.shown(w, R.id.video_buttons_layout_land));
		assertTrue(Parent.shown(w, R.id.live_header_top));

		assertFalse(Parent.shown(w, R.id.live_header_prev));
		w.findViewById(R.id.live_header_next).performClick();
		Intent next = Screens.nextStarted(1000);
		assertEquals("LIVE2", ((Camera2) next.getSerializableExtra("currentResource")).getSerial());
		assertTrue(w.isFinishing());
		c.pause().stop().destroy();
		assertTrue(Screens.waitFor(() -> !crib.streaming, 3000));
	}

	@Test
	public void replayAfterFailures() throws Exception {
		Parent.signIn("retry@test.example");
		VmsStandIn.addCamera("retry@test.example", "FAIL1", "Crib");
		Parent.playable(Parent.live("FAIL1")).scheduleErrorAtOffset(0, 1, 0);

		StreamWatchActivity2 w = Parent.watch("Crib").get();
		Screens.waitFor(() -> Parent.shown(w, R.id.replay_button), 5000);
		System.out.println("DBG replay " + Parent.requests("") + " players=" + Parent.players.size() + " " + Parent.player() + " toast=" + ShadowToast.getTextOfLatestToast());
		assertTrue(Parent.shown(w, R.id.replay_button));
		assertEquals(w.getString(R.string.error_playing_video), ShadowToast.getTextOfLatestToast());
		assertFalse(Parent.shown(w, R.id.streamloaderimage));
		List<String> starts = Parent.requests("startstreaming");
		assertEquals(2, starts.size());
		assertTrue(starts.get(1).endsWith("forcetoremote=true"));

		Parent.playable(Parent.live("FAIL1"));
		w.findViewById(R.id.replay_button).performClick();
		Parent.settle();
		assertEquals(ShadowMediaPlayer.State.STARTED, Parent.player());
		assertFalse(Parent.shown(w, R.id.replay_button));
	}

	@Test
	public void pushToTalkPostsRecordedAudio() throws Exception {
		Parent.signIn("ptt@test.example");
		VmsStandIn.Camera crib = VmsStandIn.addCamera("ptt@test.example", "PTT1", "Crib");
		Parent.playable(Parent.live("PTT1"));
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				SystemClock.sleep(20);
				for (int i = 0; i < size; i++)
					data[offset + i] = 7;
				return size;
			}
		});
		StreamWatchActivity2 w = Parent.watch("Crib").get();
		try {
			org.apache.http.client.methods.HttpPost post = new org.apache.http.client.methods.HttpPost(w.pttResource.getAudioUri());
			org.apache.http.entity.InputStreamEntity e = new org.apache.http.entity.InputStreamEntity(new java.io.ByteArrayInputStream(new byte[100]), -1);
			e.setChunked(true);
			post.setEntity(e);
			System.out.println("DBG direct " + w.pttResource.getAudioUri() + " " + new org.apache.http.impl.client.DefaultHttpClient().execute(post).getStatusLine());
		} catch (Throwable t) {
			t.printStackTrace(System.out);
		}
		View mic = w.findViewById(R.id.mic_button);
		assertTrue(mic.isEnabled());
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Thread.sleep(600);
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		Screens.waitFor(() -> !Parent.requests("/audio").isEmpty(), 5000);
		System.out.println("DBG ptt " + Parent.requests("") + " audio=" + crib.pttAudio.size());
		assertTrue(!Parent.requests("/audio").isEmpty());
		synchronized (crib.pttAudio) {
			byte[] audio = crib.pttAudio.toByteArray();
			assertTrue(audio.length > 1000);
			assertEquals(7, audio[0]);
		}
	}
}
