// Stand-in for android.support.v4.widget.DrawerLayout, which support-v4 r7 lacks. The first child without a
// horizontal layout_gravity is the content and fills the layout; a child with layout_gravity left/start or
// right/end is a drawer of its own width along that edge, shown when open and hidden off the edge when
// closed. Opening and closing are immediate (no animation, no swipe).
package android.support.v4.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

public class DrawerLayout extends ViewGroup {

	public static final int LOCK_MODE_LOCKED_CLOSED = 1;

	/**
	 * The real DrawerListener also has onDrawerSlide and onDrawerStateChanged; this stub's
	 * interface has only these two.
	 */
	public interface DrawerListener {
		void onDrawerOpened(View drawerView);

		void onDrawerClosed(View drawerView);
	}

	public static class LayoutParams extends ViewGroup.MarginLayoutParams {
		public int gravity = Gravity.NO_GRAVITY;
		boolean open;

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
			TypedArray a = c.obtainStyledAttributes(attrs, new int[] { android.R.attr.layout_gravity });
			gravity = a.getInt(0, Gravity.NO_GRAVITY);
			a.recycle();
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
			if (source instanceof LayoutParams) {
				gravity = ((LayoutParams) source).gravity;
			}
		}
	}

	private DrawerListener listener;

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The scrim over the content is not drawn. */
	public void setScrimColor(int color) {
	}

	public void setDrawerListener(DrawerListener listener) {
		this.listener = listener;
	}

	/** Only the user's gestures are locked by the real one and the stand-in has none, so this closes the drawer. */
	public void setDrawerLockMode(int lockMode, View drawerView) {
		if (lockMode == LOCK_MODE_LOCKED_CLOSED) {
			closeDrawer(drawerView);
		}
	}

	/**
	 * The real DrawerLayout throws IllegalArgumentException when no drawer has the gravity; here
	 * open and close by gravity do nothing then.
	 */
	public void openDrawer(int gravity) {
		View drawer = findDrawer(gravity);
		if (drawer != null) {
			setOpen(drawer, true);
		}
	}

	public void closeDrawer(int gravity) {
		View drawer = findDrawer(gravity);
		if (drawer != null) {
			setOpen(drawer, false);
		}
	}

	/**
	 * The real one throws IllegalArgumentException for a view that is not a drawer; this stub
	 * hides any child it is given, the content too.
	 */
	public void closeDrawer(View drawerView) {
		setOpen(drawerView, false);
	}

	public void closeDrawers() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (edgeOf(child) != 0) {
				setOpen(child, false);
			}
		}
	}

	public boolean isDrawerOpen(int gravity) {
		View drawer = findDrawer(gravity);
		return drawer != null && ((LayoutParams) drawer.getLayoutParams()).open;
	}

	private void setOpen(View drawer, boolean open) {
		LayoutParams lp = (LayoutParams) drawer.getLayoutParams();
		if (lp.open == open) {
			return;
		}
		lp.open = open;
		drawer.setVisibility(open ? VISIBLE : INVISIBLE);
		requestLayout();
		if (listener != null) {
			if (open) {
				listener.onDrawerOpened(drawer);
			} else {
				listener.onDrawerClosed(drawer);
			}
		}
	}

	/** Gravity.LEFT or Gravity.RIGHT for a drawer, 0 for content. */
	private int edgeOf(View child) {
		return edge(((LayoutParams) child.getLayoutParams()).gravity);
	}

	private int edge(int gravity) {
		int horizontal = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
		return horizontal == Gravity.LEFT || horizontal == Gravity.RIGHT ? horizontal : 0;
	}

	private View findDrawer(int gravity) {
		int edge = edge(gravity);
		for (int i = 0; edge != 0 && i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (edgeOf(child) == edge) {
				return child;
			}
		}
		return null;
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		// Drawers start closed.
		if (edgeOf(child) != 0) {
			child.setVisibility(INVISIBLE);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int childHeightSpec = MeasureSpec.makeMeasureSpec(height - lp.topMargin - lp.bottomMargin,
					MeasureSpec.EXACTLY);
			if (edgeOf(child) == 0) {
				child.measure(MeasureSpec.makeMeasureSpec(width - lp.leftMargin - lp.rightMargin, MeasureSpec.EXACTLY),
						childHeightSpec);
			} else {
				child.measure(getChildMeasureSpec(widthMeasureSpec, lp.leftMargin + lp.rightMargin, lp.width),
						childHeightSpec);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth();
			int edge = edgeOf(child);
			int left;
			if (edge == 0) {
				left = lp.leftMargin;
			} else if (edge == Gravity.LEFT) {
				left = lp.open ? 0 : -childWidth;
			} else {
				left = lp.open ? width - childWidth : width;
			}
			child.layout(left, lp.topMargin, left + childWidth, lp.topMargin + child.getMeasuredHeight());
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}
}
