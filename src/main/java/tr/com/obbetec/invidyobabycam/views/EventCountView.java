/*
 * Draws a coloured ring whose arc shows one event type's share of the event totals that
 * StreamWatchActivity2 holds in eventCounts. Over 1500 ms the arc grows from zero to that share
 * while a count rises in a TextView next to it. The constructor reads the event type and the
 * declared size from the XML attributes, sets up the stroke paint, then calls beginSweep with the
 * context cast to the activity. attachActivity runs beginSweep again later. SweepAnimation writes
 * currentAngle and eventCount on each frame and asks for a redraw. onDraw reads them, and only
 * while an activity with non-null eventCounts is attached.
 */
package tr.com.obbetec.invidyobabycam.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tr.com.obbetec.core.util.VmsClient.EventType;
import tr.com.obbetec.invidyobabycam.InvidyoStreamingServerApplication;
import tr.com.obbetec.invidyobabycam.R;
import tr.com.obbetec.invidyobabycam.ResourceIds;
import tr.com.obbetec.invidyobabycam.StreamWatchActivity2;

public class EventCountView extends ImageView {

	/**
	 * Stroke paint set up in the constructor; beginSweep may later change its colour to grey.
	 */
	Paint paint = new Paint();
	/**
	 * Degrees of arc drawn so far; SweepAnimation writes it and onDraw reads it.
	 */
	public Float currentAngle = 0f;
	/**
	 * Count shown in the sibling TextView, raised frame by frame towards the real count for this
	 * event type.
	 */
	public Integer eventCount = 0;
	/**
	 * "face", "motion", "audio" or "all", read from the view's styleable attribute; it selects the
	 * colour, the sweep share and the text view.
	 */
	String eventType;
	RectF arcBounds;
	StreamWatchActivity2 activity;

	public EventCountView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Index 0 of the EventCountView styleable array supplies the event type.
		TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.EventCountView);
		CharSequence eventTypeText = a.getString(0);
		if (eventTypeText != null)
			eventType = eventTypeText.toString();
		a.recycle();
		a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.layout_width, android.R.attr.layout_height });
		final int strokeHalfPix = getResources().getDimensionPixelSize(R.dimen.event_circle_half);
		try {
			final int w = a.getLayoutDimension(0, ViewGroup.LayoutParams.WRAP_CONTENT);
			final int h = a.getLayoutDimension(1, ViewGroup.LayoutParams.WRAP_CONTENT);
			// The arc rectangle is inset by half the stroke so the stroke, which is centred on the
			// arc line, stays inside the view: a width of 100 px with a half-stroke of 5 px gives
			// left 5 and right 95.
			arcBounds = new RectF(strokeHalfPix, strokeHalfPix, w - strokeHalfPix, h - strokeHalfPix);
		} finally {
			a.recycle(); // for reuse later
		}
		paint.setStyle(Style.STROKE);
		// Twice the half-stroke, so the outer edge of the stroke touches the view bounds.
		paint.setStrokeWidth(strokeHalfPix * 2);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		if (eventType.equals("face")) {
			paint.setColor(getResources().getColor(R.color.invidyoLightGreen));
		} else if (eventType.equals("motion")) {
			paint.setColor(getResources().getColor(R.color.invidyoLightRose));
		} else if (eventType.equals("audio")) {
			paint.setColor(getResources().getColor(R.color.invidyoBabyBlue));
		}
		// A context that cannot be cast is logged rather than thrown, and nothing is drawn until
		// attachActivity supplies an activity.
		try {
			beginSweep((StreamWatchActivity2)context);
		} catch (Exception e) {
			InvidyoStreamingServerApplication.logException(e);
		}
	}

	/**
	 * Reads no attributes and starts no sweep, so the fields keep their initial values.
	 */
	public EventCountView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Starts a fresh sweep against the given activity's current counts.
	 */
	public void attachActivity(StreamWatchActivity2 watchActivity) {
		beginSweep(watchActivity);
	}

	/**
	 * Does nothing until eventCounts is set. A total of zero draws no animation and turns the ring
	 * grey.
	 */
	private void beginSweep(StreamWatchActivity2 watchActivity) {
		activity = watchActivity;
		if (watchActivity.eventCounts != null) {
			int sweepAngle = 0;
			// the null key holds the total event count
			if (watchActivity.eventCounts.get(null) != 0) {
				if (eventType.equals("all")) {
					// Integer maths truncates: 3 motion events out of 7 give 3 * 360 / 7 = 154
					// degrees. "all" takes the total, so it sweeps the whole circle.
					sweepAngle = 360;
				} else if (eventType.equals("face")) {
					sweepAngle = watchActivity.eventCounts.get(EventType.FACE) * 360 / watchActivity.eventCounts.get(null);
				} else if (eventType.equals("motion")) {
					sweepAngle = watchActivity.eventCounts.get(EventType.MOTION) * 360 / watchActivity.eventCounts.get(null);
				} else if (eventType.equals("audio")) {
					sweepAngle = watchActivity.eventCounts.get(EventType.AUDIO_PEAK) * 360 / watchActivity.eventCounts.get(null);
				}
				// Sweeps from 0 to sweepAngle degrees in 1500 ms.
				SweepAnimation anim = new SweepAnimation(0, sweepAngle, 1500);
				startAnimation(anim);
			} else {
				paint.setColor(getResources().getColor(R.color.invidyoDarkGrey));
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (activity != null && activity.eventCounts != null) {
			// A start angle of -90 puts the arc's start at twelve o'clock, and it grows clockwise
			// by currentAngle degrees.
			canvas.drawArc(arcBounds, -90, currentAngle, false, paint);
			// The count text sits in the parent RelativeLayout and is refreshed on every draw so
			// it follows the animation; "all" updates no text.
			if (eventType.equals("face")) {
				((TextView) ((RelativeLayout) getParent()).findViewById(R.id.face_event_count_text)).setText(String.valueOf(eventCount));
			} else if (eventType.equals("audio")) {
				((TextView) ((RelativeLayout) getParent()).findViewById(R.id.audio_event_count_text)).setText(String.valueOf(eventCount));
			} else if (eventType.equals("motion")) {
				((TextView) ((RelativeLayout) getParent()).findViewById(R.id.motion_event_count_text)).setText(String.valueOf(eventCount));
			}
		}
	}

	/**
	 * Used as a frame timer: it changes outer fields instead of the Transformation.
	 */
	public class SweepAnimation extends Animation {
		float startAngle;
		float sweepAngle;

		public SweepAnimation(int startAngle, int sweepAngle, long duration) {
			this.startAngle = startAngle;
			this.sweepAngle = sweepAngle;
			setDuration(duration);
			setInterpolator(new LinearInterpolator());
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Linear interpolation: with a target of 154 degrees, time 0.5 gives 77.
			currentAngle = startAngle + (sweepAngle - startAngle) * interpolatedTime;
			if (eventType.equals("face")) {
				// The cast truncates: 7 face events at time 0.5 show 3, and time 1 shows all 7.
				eventCount = (int) (activity.eventCounts.get(EventType.FACE) * interpolatedTime);
			} else if (eventType.equals("audio")) {
				eventCount = (int) (activity.eventCounts.get(EventType.AUDIO_PEAK) * interpolatedTime);
			} else if (eventType.equals("motion")) {
				eventCount = (int) (activity.eventCounts.get(EventType.MOTION) * interpolatedTime);
			}
			postInvalidate();
		}
	}

}
