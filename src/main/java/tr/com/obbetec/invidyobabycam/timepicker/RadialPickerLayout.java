package tr.com.obbetec.invidyobabycam.timepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import tr.com.obbetec.invidyobabycam.R;

/**
 * Dial of hours laid out like a clock face, 0 at the top; touching or dragging round it picks
 * the hour under the finger and reports it to the listener.
 */
public class RadialPickerLayout extends FrameLayout {

	/** Number of values on the dial: 0 to 11 hours. */
	private static final int VALUE_COUNT = 12;
	/** This layout holds a single picker, the hours. */
	private static final int HOUR_INDEX = 0;

	public interface OnValueSelectedListener {
		void onValueSelected(int pickerIndex, int newValue);
	}

	private OnValueSelectedListener listener;
	private int selectedValue;
	private int lastReportedValue = -1;
	private final Paint paint = new Paint();

	public RadialPickerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The dial is drawn in onDraw, which a layout skips unless told otherwise.
		setWillNotDraw(false);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnValueSelectedListener(OnValueSelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * Marks value as the chosen one on the dial.
	 */
	public void setSelected(int value) {
		selectedValue = value;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Forgets the last report so a new touch always reports its value, even the one the
			// previous gesture picked.
			lastReportedValue = -1;
			// Falls through: the touched value is picked at once.
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			int value = valueAt(event.getX(), event.getY());
			// Only a change of slice is reported, so a drag inside one slice calls the listener
			// once.
			if (value != lastReportedValue) {
				lastReportedValue = value;
				// The listener marks the value with setSelected.
				if (listener != null) {
					listener.onValueSelected(HOUR_INDEX, value);
				}
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * The value whose slice of the dial holds the point, counting clockwise from the top.
	 */
	private int valueAt(float x, float y) {
		// atan2 of (dx, -dy) gives the clockwise angle from straight up, since screen y grows
		// downwards; a point right of the centre gives 90 degrees.
		double degrees = Math.toDegrees(Math.atan2(x - getWidth() / 2f, getHeight() / 2f - y));
		if (degrees < 0) {
			degrees += 360;
		}
		// Rounding centres each 30-degree slice on its number, so 0 covers 345 to 15 degrees; 350
		// rounds to 12 and the modulo folds it to 0.
		return (int) Math.round(degrees / (360.0 / VALUE_COUNT)) % VALUE_COUNT;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centreX = getWidth() / 2f;
		float centreY = getHeight() / 2f;
		float radius = Math.min(centreX, centreY);
		// Before the first layout the size is 0 and there is nothing to draw.
		if (radius <= 0) {
			return;
		}
		float numbersRadius = radius * 0.8f;
		float markRadius = radius * 0.16f;
		paint.setTextSize(radius * 0.15f);

		paint.setColor(Color.WHITE);
		canvas.drawCircle(centreX, centreY, radius, paint);

		// The selected value gets a hand from the centre and a filled circle under its number.
		double selectedAngle = Math.toRadians(selectedValue * 360.0 / VALUE_COUNT);
		float selectedX = centreX + (float) (numbersRadius * Math.sin(selectedAngle));
		float selectedY = centreY - (float) (numbersRadius * Math.cos(selectedAngle));
		paint.setColor(getResources().getColor(R.color.invidyoMidBlue));
		paint.setStrokeWidth(markRadius / 8);
		canvas.drawLine(centreX, centreY, selectedX, selectedY, paint);
		canvas.drawCircle(centreX, centreY, markRadius / 4, paint);
		canvas.drawCircle(selectedX, selectedY, markRadius, paint);

		// Half of ascent plus descent shifts the baseline so each number is centred on its point
		// rather than sitting on it.
		float textOffset = (paint.descent() + paint.ascent()) / 2;
		for (int i = 0; i < VALUE_COUNT; i++) {
			double angle = Math.toRadians(i * 360.0 / VALUE_COUNT);
			float x = centreX + (float) (numbersRadius * Math.sin(angle));
			float y = centreY - (float) (numbersRadius * Math.cos(angle));
			paint.setColor(i == selectedValue ? Color.WHITE : Color.DKGRAY);
			canvas.drawText(Integer.toString(i), x, y - textOffset, paint);
		}
	}
}
