package tr.com.obbetec.invidyobabycam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the app as its host would: starts activities, runs the main looper, follows the screens they start. */
public final class Screens {
	private Screens() {
	}

	/** Runs the main looper until the condition holds (background tasks post back to it); false on time-out. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		// The deadline is wall-clock time; idle() runs only what is due now and never moves the
		// looper clock.
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			try {
				// Gives background threads time to finish and post back before the next check.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		// One last run and check after the deadline, so a condition met during the final sleep
		// still counts.
		shadowOf(Looper.getMainLooper()).idle();
		return condition.getAsBoolean();
	}

	/** The next activity the app started, or null when it started none within the time. */
	public static Intent nextStarted(long timeoutMs) {
		Application app = RuntimeEnvironment.getApplication();
		Intent[] next = new Intent[1];
		// Each call takes a started intent off the queue, so an intent read here is gone for later
		// callers.
		waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, timeoutMs);
		return next[0];
	}

	/** Creates, starts and resumes the activity the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static Activity launch(Intent intent) throws ClassNotFoundException {
		// The intent must name an explicit component, or getComponent() is null.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The texts of the shown TextViews: the open dialog's, else the activity's. */
	public static List<String> texts(Activity activity) {
		return texts(activity, false);
	}

	/** The texts, of only the views within the screen's bounds when onScreen (a pager's other pages are not). */
	public static List<String> texts(Activity activity, boolean onScreen) {
		List<String> texts = new ArrayList<>();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			collect(dialog.getWindow().getDecorView(), texts, onScreen);
			return texts;
		}
		collect(activity.getWindow().getDecorView(), texts, onScreen);
		return texts;
	}

	private static void collect(View view, List<String> texts, boolean onScreen) {
		// With onScreen, getGlobalVisibleRect is false for views clipped outside the window, such
		// as a pager's off-screen pages.
		if (!view.isShown() || onScreen && !view.getGlobalVisibleRect(new Rect()))
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts, onScreen);
	}

	/** Draws the activity's window into a PNG file. */
	public static void savePicture(Activity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		// At least 1 by 1, since createBitmap rejects a zero width or height before layout.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
