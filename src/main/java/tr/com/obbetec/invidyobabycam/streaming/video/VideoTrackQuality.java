package tr.com.obbetec.invidyobabycam.streaming.video;

import tr.com.obbetec.invidyobabycam.streaming.EncoderBuilder;
import tr.com.obbetec.invidyobabycam.streaming.audio.AudioTrackQuality;
import tr.com.obbetec.invidyobabycam.util.AppSettings;

/**
 * Video quality of a track: frame size, frame rate and bit rate; 0 means not set. The static
 * initialize and refresh hand the current AppSettings quality to the EncoderBuilder.
 */
public class VideoTrackQuality {

	public int resX = 0;
	public int resY = 0;
	public int framerate = 0;
	public int bitrate = 0;

	public VideoTrackQuality() {
	}

	/**
	 * The argument order puts bitrate before framerate, unlike the field order.
	 */
	public VideoTrackQuality(int resX, int resY, int bitrate, int framerate) {
		this.resX = resX;
		this.resY = resY;
		this.bitrate = bitrate;
		this.framerate = framerate;
	}

	/**
	 * Fills the unset fields of quality from with and returns quality.
	 */
	public static VideoTrackQuality merge(VideoTrackQuality quality, VideoTrackQuality with) {
		// Changes quality in place and keeps its non-zero fields: 640x0 merged with 1280x720
		// becomes 640x720.
		if (quality.resX == 0) quality.resX = with.resX;
		if (quality.resY == 0) quality.resY = with.resY;
		if (quality.framerate == 0) quality.framerate = with.framerate;
		if (quality.bitrate == 0) quality.bitrate = with.bitrate;
		return quality;
	}

	/**
	 * Reads AppSettings on every call, which is why refresh can simply call it again after a
	 * preset change.
	 */
	public static void initialize() {
		EncoderBuilder.getInstance()
				.setVideoQuality(new VideoTrackQuality(AppSettings.getPreviewWidth(), AppSettings.getPreviewHeight(),
						AppSettings.getBitrate(), AppSettings.getFrameRate()))
				.setAudioQuality(new AudioTrackQuality(AppSettings.getAudioSampleRate(), AppSettings.getAudioBitrate()));
	}

	/**
	 * Called once AppSettings has loaded a new quality preset.
	 */
	public static void refresh() {
		initialize();
	}
}
