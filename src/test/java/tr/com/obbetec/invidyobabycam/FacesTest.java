/*
 * Works the faces tab on four seeded face events. It opens the gallery, labels two faces as a new
 * person, and plays a labelled face's event, then steps to that person's other event. It then
 * marks one face as not a face and forgets another. Each action is checked twice: by the
 * labelperson request it sends, and by waiting for a rebuilt gallery. Last, it silences the
 * backend and checks that the reload's progress dialog is dismissed and the edit bar still opens
 * its dialog.
 */
package tr.com.obbetec.invidyobabycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.VmsStandIn;

/** The faces tab: the gallery, a face's event, labelling, forgetting and "not a face". */
@RunWith(RobolectricTestRunner.class)
public class FacesTest extends Parent {
	/** The gallery's face tiles, in order, once their pictures are in and the earlier ones were replaced. */
	static List<View> tiles(StreamWatchActivity2 w, int count, List<View> earlier) {
		// The faceVideoLayout child is the player panel inside the grid, so it is left out of the
		// tiles.
		ViewGroup grid = w.findViewById(R.id.facesGridLayout);
		List<View> tiles = new ArrayList<>();
		assertTrue(Parent.until(() -> {
			tiles.clear();
			for (int i = 0; i < grid.getChildCount(); i++)
				if (grid.getChildAt(i).getId() != R.id.faceVideoLayout)
					tiles.add(grid.getChildAt(i));
			// Requiring that no earlier view remains makes the helper wait for the gallery to be
			// rebuilt, not just for the right count.
			return tiles.size() == count && tiles.stream().noneMatch(earlier::contains) && tiles.stream().allMatch(t -> ((ImageView) t.findViewById(R.id.list_image)).getDrawable() != null);
		}, 10000));
		return tiles;
	}

	static String names(List<View> tiles) {
		List<String> names = new ArrayList<>();
		for (View t : tiles)
			names.add(((TextView) t.findViewById(R.id.faceText)).getText().toString());
		return names.toString();
	}

	static AlertDialog editDialog(StreamWatchActivity2 w) {
		((View) w.findViewById(R.id.editText).getParent()).performClick();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void labelPlayForgetAndNotAFace() throws Exception {
		Parent.signIn("faces@test.example");
		VmsStandIn.addCamera("faces@test.example", "FACE1", "Crib");
		Parent.playable(Parent.live("FACE1"));
		long now = System.currentTimeMillis();
		VmsStandIn.Event[] events = new VmsStandIn.Event[4];
		for (int i = 0; i < 4; i++) {
			events[i] = VmsStandIn.addEvent("FACE1", now - (i + 1) * 60000L, "FACE");
			// Each face event's clip URL is registered so the player can prepare it once the face
			// is opened.
			Parent.playable("https://" + VmsStandIn.MEDIA_HOST + "/vms/clips/" + events[i].id + ".mp4");
		}
		StreamWatchActivity2 w = Parent.watch("Crib").get();
		w.findViewById(R.id.facesTab).performClick();
		assertTrue(Parent.shown(w, R.id.facesView));
		// The gallery's tiles are waited for only after this button is clicked.
		w.findViewById(R.id.buyFaceButton).performClick();
		List<View> tiles = tiles(w, 4, new ArrayList<>());
		assertEquals("[Unknown, Unknown, Unknown, Unknown]", names(tiles));
		// Gallery order is newest first, and the newest face shows the alert.
		assertEquals(View.VISIBLE, tiles.get(0).findViewById(R.id.alert).getVisibility());

		// Label the two newest faces as a new person.
		tiles.get(0).performLongClick();
		tiles.get(1).performLongClick();
		// Two long presses select two tiles, which brings up the edit bar.
		assertTrue(((View) w.findViewById(R.id.editText).getParent()).getVisibility() == View.VISIBLE);
		AlertDialog label = editDialog(w);
		label.findViewById(R.id.label_person).performClick();
		((EditText) label.findViewById(R.id.editLabel)).setText("Anna");
		label.findViewById(R.id.addNewPersonButton).performClick();
		assertTrue(Screens.waitFor(() -> !Parent.requests("labelperson").isEmpty(), 10000));
		// An empty personid asks for a new person; personlogid lists both selected face ids in
		// gallery order, joined by an encoded comma.
		assertTrue(Parent.requests("labelperson").get(0).endsWith("action=label&personid=&personname=Anna&personlogid="
				+ VmsStandIn.faces("FACE1").get(0).id + "%2C" + VmsStandIn.faces("FACE1").get(1).id));
		tiles = tiles(w, 4, tiles);
		assertEquals("[Anna, Anna, Unknown, Unknown]", names(tiles));

		// A labelled face plays its event, and steps to the person's other event.
		tiles.get(0).performClick();
		// Clicking a labelled tile plays its event; the first type=e request names the newest
		// event.
		assertTrue(Parent.until(() -> Parent.player() == ShadowMediaPlayer.State.STARTED && !Parent.requests("type=e").isEmpty(), 10000));
		assertTrue(Parent.requests("type=e").get(0).contains("id=" + events[0].id + "&"));
		View next = w.findViewById(R.id.nextFaceEvent);
		assertTrue(Parent.until(() -> next.getVisibility() == View.VISIBLE, 10000));
		next.performClick();
		assertTrue(Parent.until(() -> Parent.requests("type=e").size() == 2, 10000));
		// The next button steps to the same person's other face, events[1].
		assertTrue(Parent.requests("type=e").get(1).contains("id=" + events[1].id + "&"));
		tiles.get(0).performClick();
		// A second click on the playing tile closes the panel, so only the four tiles are left in
		// the grid.
		assertEquals(4, ((ViewGroup) w.findViewById(R.id.facesGridLayout)).getChildCount());

		// An unknown face by a long press: not a face, so it leaves the gallery.
		tiles.get(2).performLongClick();
		editDialog(w).findViewById(R.id.not_a_face).performClick();
		assertTrue(Screens.waitFor(() -> Parent.requests("labelperson").size() == 2, 10000));
		// The third face's id is sent with action=notaface, and that face then drops out of the
		// gallery.
		assertTrue(Parent.requests("labelperson").get(1).endsWith("action=notaface&personid=&personname=&personlogid="
				+ VmsStandIn.faces("FACE1").get(2).id));
		tiles = tiles(w, 3, tiles);
		assertEquals("[Anna, Anna, Unknown]", names(tiles));

		// The other through its panel's edit button: forget.
		tiles.get(2).performClick();
		w.findViewById(R.id.editFaceButton).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).findViewById(R.id.forget_this_person).performClick();
		assertTrue(Screens.waitFor(() -> Parent.requests("labelperson").size() == 3, 10000));
		assertTrue(Parent.requests("labelperson").get(2).endsWith("action=forget&personid=&personname=&personlogid="
				+ VmsStandIn.faces("FACE1").get(3).id));
		tiles = tiles(w, 3, tiles);
		// Forgetting the last unknown face sends its id but leaves three tiles with the same
		// names.
		assertEquals("[Anna, Anna, Unknown]", names(tiles));

		// With the backend out of reach, the reload after an action gives the screen back.
		VmsStandIn.silent = true;
		tiles.get(2).performLongClick();
		editDialog(w).findViewById(R.id.not_a_face).performClick();
		assertTrue(Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog
				&& !ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
		VmsStandIn.silent = false;
		assertTrue(editDialog(w).isShowing());
	}
}
