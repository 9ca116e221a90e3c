package tr.com.obbetec.invidyobabycam.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import tr.com.obbetec.core.model.PersonEvent;

/**
 * Face tile: draws its image cropped to a circle and remembers the face event it stands for.
 */
public class RoundedImageView extends ImageView {

	private PersonEvent playingResource;

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PersonEvent getPlayingResource() {
		return playingResource;
	}

	public void setPlayingResource(PersonEvent playingResource) {
		this.playingResource = playingResource;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		// Only bitmaps are cropped; the drawable itself keeps the original image.
		if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null
				|| getWidth() == 0 || getHeight() == 0) {
			super.onDraw(canvas);
			return;
		}
		// The circle spans the shorter side and is centred: a 300x200 view gets a 200 square drawn
		// at (50, 0).
		int size = Math.min(getWidth(), getHeight());
		// A new bitmap is built on every draw.
		Bitmap rounded = getRoundedBitmap(((BitmapDrawable) drawable).getBitmap(), size);
		canvas.drawBitmap(rounded, (getWidth() - size) / 2, (getHeight() - size) / 2, null);
	}

	/**
	 * Returns a size x size copy of the centre square of src, cut to a circle with a transparent
	 * outside.
	 */
	public static Bitmap getRoundedBitmap(Bitmap src, int size) {
		// Crops the centred square of the source: a 400x300 bitmap gives the rectangle 50,0 to
		// 350,300, scaled to size.
		int side = Math.min(src.getWidth(), src.getHeight());
		Rect from = new Rect((src.getWidth() - side) / 2, (src.getHeight() - side) / 2,
				(src.getWidth() + side) / 2, (src.getHeight() + side) / 2);
		Rect to = new Rect(0, 0, size, size);

		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		// SRC_IN keeps the bitmap only where the circle was drawn, so the circle has to be drawn
		// first.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, from, to, paint);
		return output;
	}
}
