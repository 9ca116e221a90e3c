package tr.com.obbetec.invidyobabycam.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Shows an adapter's views side by side with the selected one centred; a horizontal swipe moves
 * the selection. Taps still reach the item views.
 */
public class CoverFlowCarousel extends ViewGroup {

	private Adapter adapter;
	private int selection;
	/**
	 * Divides the drag distance, so it must not be 0; 2 makes the items move at half the finger's
	 * speed.
	 */
	private int slowDownCoefficient = 1;
	/** Distance between item centres, as a multiple of the item width. */
	private float spacing = 1f;
	private final int touchSlop;
	private float downX;
	/** Horizontal offset of all items while a swipe is in progress. */
	private int dragOffset;
	private boolean dragging;

	private final DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			populate();
		}

		@Override
		public void onInvalidated() {
			populate();
		}
	};

	public CoverFlowCarousel(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(Adapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataSetObserver);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataSetObserver);
		}
		populate();
	}

	public void setSelection(int position) {
		selection = position;
		requestLayout();
	}

	public void setSlowDownCoefficient(int coefficient) {
		slowDownCoefficient = coefficient;
	}

	public void setSpacing(float spacing) {
		this.spacing = spacing;
		requestLayout();
	}

	/**
	 * Rebuilds one child per adapter item.
	 */
	private void populate() {
		// The in-layout variants add no layout request per child; the single requestLayout below
		// covers them.
		removeAllViewsInLayout();
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				View child = adapter.getView(i, null, this);
				LayoutParams params = child.getLayoutParams();
				addViewInLayout(child, i, params != null ? params : generateDefaultLayoutParams(), true);
			}
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
		for (int i = 0; i < getChildCount(); i++) {
			measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int centreX = (r - l) / 2;
		int centreY = (b - t) / 2;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			// Item i sits (i - selection) item distances from the centre: a view 400 wide, items
			// 100 wide, spacing 1.5 and selection 2 put item 3's left edge at 200 + 150 - 50 =
			// 300.
			int x = centreX + (int) ((i - selection) * w * spacing) + dragOffset - w / 2;
			child.layout(x, centreY - h / 2, x + w, centreY - h / 2 + h);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// A horizontal move past the slop is a swipe and is taken from the item views.
			if (Math.abs(ev.getX() - downX) > touchSlop) {
				dragging = true;
			}
			break;
		}
		// Returning true takes the rest of the gesture: the child gets ACTION_CANCEL and later
		// events go to onTouchEvent.
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - downX) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				// The cast applies before the division, which is integer: a 250 px move with
				// coefficient 2 gives 125.
				dragOffset = (int) (ev.getX() - downX) / slowDownCoefficient;
				requestLayout();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging && getChildCount() > 0) {
				float itemDistance = getChildAt(0).getMeasuredWidth() * spacing;
				// Rounds the offset to whole items, and dragging left (negative offset) moves
				// towards higher positions: items 100 wide and offset -160 give 2 steps.
				int steps = itemDistance > 0 ? Math.round(-dragOffset / itemDistance) : 0;
				// Any swipe moves at least one item in its direction.
				if (steps == 0 && dragOffset != 0) {
					steps = dragOffset < 0 ? 1 : -1;
				}
				// Clamped so the selection stays on an existing item.
				selection = Math.max(0, Math.min(getChildCount() - 1, selection + steps));
			}
			// An ended swipe falls through to the reset below.
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			dragOffset = 0;
			requestLayout();
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
