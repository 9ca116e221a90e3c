package tr.com.obbetec.invidyobabycam.streaming.video;

import tr.com.obbetec.core.util.Logger;
import tr.com.obbetec.invidyobabycam.EncodingActivity;
import tr.com.obbetec.invidyobabycam.util.AppSettings;

/**
 * Compares the luma of each preview frame with the previous one on a grid of every 8th pixel of
 * every 8th row. Motion is a share of changed samples above the drop rate of the motion
 * sensitivity; motions closer than the timeout of that sensitivity raise no new alarm.
 */
class MotionDetector {

	private static final int STEP = 8;
	// A sample whose luma moves by more than this counts as changed.
	private static final int LUMA_THRESHOLD = 24;

	private byte[] previous;
	private long lastAlarm;

	/**
	 * Takes an NV21 frame (the Y plane comes first) and returns true when it is a new motion.
	 */
	boolean detect(byte[] frame, int width, int height, long now) {
		int columns = width / STEP, rows = height / STEP;
		boolean first = previous == null || previous.length != columns * rows;
		if (first) {
			previous = new byte[columns * rows];
		}
		int changed = 0;
		int i = 0;
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < columns; x++, i++) {
				int luma = frame[y * STEP * width + x * STEP] & 0xFF;
				if (Math.abs(luma - (previous[i] & 0xFF)) > LUMA_THRESHOLD) {
					changed++;
				}
				previous[i] = (byte) luma;
			}
		}
		if (first || i == 0) return false;
		AppSettings.Sensitivity sensitivity = EncodingActivity.motionSensitivity;
		if ((double) changed / i > AppSettings.getDropRateByLevel().get(sensitivity)
				&& now - lastAlarm >= AppSettings.getTimeoutByLevel().get(sensitivity)) {
			lastAlarm = now;
			Logger.logInfo("Motion", "Motion in " + changed + " of " + i + " samples");
			return true;
		}
		return false;
	}

	/**
	 * Forgets the previous frame, so the next one only becomes the reference.
	 */
	void reset() {
		previous = null;
	}
}
