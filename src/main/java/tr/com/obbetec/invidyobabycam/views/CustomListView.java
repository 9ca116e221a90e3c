package tr.com.obbetec.invidyobabycam.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import tr.com.obbetec.invidyobabycam.StreamWatchActivity2;

/**
 * Event list whose scrolling can be switched off, so a row shown full screen stays in place.
 */
public class CustomListView extends ListView {

	private boolean enableScrolling = true;

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The list needs nothing from its screen.
	 */
	public void setActivity(StreamWatchActivity2 activity) {
	}

	public void setEnableScrolling(boolean enableScrolling) {
		this.enableScrolling = enableScrolling;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While scrolling is off, drags are swallowed; taps still reach the rows.
		if (!enableScrolling && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
}
