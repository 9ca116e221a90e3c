/*
 * Checks the watch screen's event timeline and its count rings, using twelve events seeded 10
 * minutes apart. The first test checks how rows are drawn and recycled, and that scrolling to the
 * end loads page 1. It then plays an event inline and in full screen. After a lifecycle restart,
 * the timeline must start from its first page again. The second test draws the whole window
 * repeatedly until the animated rings reach the angles that each type's share of all events gives.
 */
package tr.com.obbetec.invidyobabycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.VmsStandIn;
import tr.com.obbetec.invidyobabycam.views.EventCountView;

/** The watch screen's event timeline and its count rings. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest extends Parent {
	/** A camera with 12 events of the last hours, newest first: motion+face, motion, sound, ... */
	static VmsStandIn.Event[] seed(String email, String serial) {
		Parent.signIn(email);
		VmsStandIn.addCamera(email, serial, "Crib");
		Parent.playable(Parent.live(serial));
		VmsStandIn.Event[] events = new VmsStandIn.Event[12];
		long now = System.currentTimeMillis();
		// i % 3 cycles the types, so 12 events give four of each pattern: motion+face, motion,
		// sound. That makes 8 motion, 4 face and 4 sound.
		String[][] types = {{"MOTION", "FACE"}, {"MOTION"}, {"AUDIO_PEAK"}};
		for (int i = 0; i < 12; i++)
			events[i] = VmsStandIn.addEvent(serial, now - (i + 1) * 600000L, types[i % 3]);
		return events;
	}

	static View row(ListView list, int position) {
		// getChildAt indexes only the views on screen, so the first visible position is subtracted
		// to reach a list position's view.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	@Test
	public void timelinePagesAndPlaysAnEvent() throws Exception {
		VmsStandIn.Event[] events = seed("events@test.example", "EV1");
		events[0].personName = "Anna";
		ActivityController<StreamWatchActivity2> c = Parent.watch("Crib");
		StreamWatchActivity2 w = c.get();
		ListView list = w.findViewById(R.id.event_list_view);
		// The first page holds 10 of the 12 events.
		assertEquals(10, w.eventAdapter.getCount());
		// The list has one view before the adapter's rows, so list position 1 shows adapter item
		// 0, the newest event.
		View first = row(list, 1);
		Date start = new Date(events[0].start);
		// Details are "dd MMMM / HH:mm" in the default locale, built the same way here.
		assertEquals(new SimpleDateFormat("dd MMMM").format(start) + " / " + new SimpleDateFormat("HH:mm").format(start),
				((TextView) first.findViewById(R.id.details)).getText().toString());
		assertEquals("Motion,Face", ((TextView) first.findViewById(R.id.title)).getText().toString());
		assertEquals("Motion", ((TextView) w.eventAdapter.getView(1, null, list).findViewById(R.id.title)).getText().toString());
		assertEquals("Sound", ((TextView) w.eventAdapter.getView(2, null, list).findViewById(R.id.title)).getText().toString());
		// A row that showed a person's name, reused for an event without one.
		View named = w.eventAdapter.getView(0, null, list);
		assertEquals(View.VISIBLE, named.findViewById(R.id.personName).getVisibility());
		// Reusing a row that showed a name for an event without one must hide the name again, or
		// the old name would stay.
		assertEquals(View.GONE, w.eventAdapter.getView(1, named, list).findViewById(R.id.personName).getVisibility());
		assertTrue(Screens.waitFor(() -> ((ImageView) first.findViewById(R.id.list_image)).getDrawable() != null, 10000));

		// Scrolling to the end loads the next page.
		list.setSelection(10);
		assertTrue(Parent.until(() -> w.eventAdapter.getCount() == 12, 10000));
		assertEquals(1, Parent.requests("eventlist page=1&serial=EV1").size());

		// An event played inline, then full screen and back.
		list.setSelection(0);
		Parent.settle();
		// The clip's URL is registered first so the player can prepare it when the row is clicked.
		Parent.playable("https://" + VmsStandIn.MEDIA_HOST + "/vms/clips/" + events[0].id + ".mp4");
		View row = row(list, 1);
		list.performItemClick(row, 1, list.getItemIdAtPosition(1));
		assertTrue(Parent.until(() -> Parent.player() == ShadowMediaPlayer.State.STARTED
				&& !Parent.requests("type=e").isEmpty(), 10000));
		// The newest startstreaming request carries the event id with client=rtsp and type=e.
		assertTrue(Parent.requests("startstreaming").get(Parent.requests("startstreaming").size() - 1).contains("id=" + events[0].id + "&client=rtsp&type=e"));
		assertTrue(row.findViewById(R.id.videoView_Row).getVisibility() == View.VISIBLE);
		assertEquals(10000, ((SeekBar) row.findViewById(R.id.seekBar_Row)).getMax());
		// The seek bar follows the clip without seeking it.
		ShadowMediaPlayer clip = Parent.players.get(Parent.players.size() - 1);
		// With a seek delay of -1 a seek stays pending forever, so a pending seek of -1 after 3 s
		// shows the seek bar's updates never called seekTo.
		clip.setSeekDelay(-1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(-1, clip.getPendingSeek());
		row.findViewById(R.id.event_full_screen_button).performClick();
		// Full screen turns the screen landscape and records list position 1; back restores
		// portrait and -1.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, w.getRequestedOrientation());
		assertEquals(1, w.fullScreenPosition);
		w.onBackPressed();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, w.getRequestedOrientation());
		assertEquals(-1, w.fullScreenPosition);

		// Back on the screen later: the refreshed timeline pages on from page 1 again.
		c.pause().stop().restart().start().resume();
		assertTrue(Parent.until(() -> w.eventAdapter.getCount() == 10, 10000));
		list.setSelection(10);
		assertTrue(Parent.until(() -> w.eventAdapter.getCount() == 12, 10000));
		// After the restart the timeline reloads 10 events, and scrolling requests page 1 a second
		// time, so the page counter was reset.
		assertEquals(2, Parent.requests("eventlist page=1&serial=EV1").size());
	}

	@Test
	public void countRingsShowEachTypesShare() throws Exception {
		seed("rings@test.example", "EV2");
		StreamWatchActivity2 w = Parent.watch("Crib").get();
		EventCountView motion = w.findViewById(R.id.motion_events_graph), face = w.findViewById(R.id.face_events_graph),
				audio = w.findViewById(R.id.audio_events_graph);
		Bitmap bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		// Each ring's currentAngle is read only after a full draw, so the window is drawn again
		// and again until the motion ring settles.
		assertTrue(Parent.until(() -> {
			w.getWindow().getDecorView().draw(new Canvas(bitmap));
			return motion.currentAngle == 240f;
		}, 10000));
		// Of 12 events, motion's 8 give 8/12 × 360 = 240°, while face's 4 and sound's 4 give 120°
		// each.
		assertEquals(120f, face.currentAngle, 0.01f);
		assertEquals(120f, audio.currentAngle, 0.01f);
		assertEquals("8", Parent.text(w, R.id.motion_event_count_text));
		assertEquals("4", Parent.text(w, R.id.face_event_count_text));
		assertEquals("4", Parent.text(w, R.id.audio_event_count_text));

		// A ring of all types sweeps the whole circle.
		EventCountView all = new EventCountView(w, Robolectric.buildAttributeSet().addAttribute(R.attr.event_type, "all")
				.addAttribute(android.R.attr.layout_width, "60dp").addAttribute(android.R.attr.layout_height, "60dp").build());
		((ViewGroup) motion.getParent()).addView(all);
		assertTrue(Parent.until(() -> {
			w.getWindow().getDecorView().draw(new Canvas(bitmap));
			return all.currentAngle == 360f;
		}, 10000));
	}
}
