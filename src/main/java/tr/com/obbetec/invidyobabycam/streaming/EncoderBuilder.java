package tr.com.obbetec.invidyobabycam.streaming;

import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import tr.com.obbetec.invidyobabycam.InvidyoStreamingServerApplication;
import tr.com.obbetec.invidyobabycam.util.AppSettings;
import tr.com.obbetec.invidyobabycam.streaming.audio.AlternateAudioStream;
import tr.com.obbetec.invidyobabycam.streaming.audio.AacAudioStream;
import tr.com.obbetec.invidyobabycam.streaming.audio.Track;
import tr.com.obbetec.invidyobabycam.streaming.audio.AudioTrackQuality;
import tr.com.obbetec.invidyobabycam.streaming.video.VideoTrackQuality;
import tr.com.obbetec.invidyobabycam.streaming.video.VideoStream;

/**
 * Singleton that configures and creates streaming {@link Session}s.
 */
public class EncoderBuilder {

	/**
	 * getInstance locks on every call; volatile keeps the published instance visible to all
	 * threads.
	 */
	private static volatile EncoderBuilder instance;

	private VideoTrackQuality videoQuality = new VideoTrackQuality();
	private AudioTrackQuality audioQuality = new AudioTrackQuality();
	private SurfaceHolder surfaceHolder;
	private Context context;
	private boolean streamingEnabled;
	private Handler handler;
	private InetAddress remoteAddress;
	private InetAddress localAddress;
	private int audioEncoder;
	private int cameraId;
	private int ttl = 64;

	private EncoderBuilder() {
		// Low power mode selects 2 (AlternateAudioStream), otherwise 1 (AacAudioStream). See
		// setAudioEncoder.
		audioEncoder = AppSettings.isLowPowerMode() ? 2 : 1;
		cameraId = InvidyoStreamingServerApplication.isFrontCamera() ? 1 : 0;
	}

	public Handler getHandler() {
		return this.handler;
	}

	public EncoderBuilder setHandler(Handler handler) {
		this.handler = handler;
		return this;
	}

	public static final EncoderBuilder getInstance() {
		synchronized (EncoderBuilder.class) {
			if (instance == null) {
				instance = new EncoderBuilder();
			}
		}
		return instance;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return this.copy();
	}

	/**
	 * Reuses the given session's tracks if it has them. The builder's addresses overwrite the
	 * session's even when null, and a null remote address makes getSessionDescription throw.
	 */
	public Session createSession(Socket socket, Session session) throws IOException {
		if (session == null) {
			session = new Session();
		}

		session.setContext(context);
		session.setLocalAddress(localAddress);
		session.setRemoteAddress(remoteAddress);
		session.setTtl(ttl);
		session.setSocket(socket);
		AacAudioStream aacStream;
		// Audio encoder
		switch (audioEncoder) {
			case 1:
				// A reused session must already hold an audio track of the matching class, or this
				// cast throws.
				aacStream = (AacAudioStream) session.getAudioTrack();
				if (aacStream == null) {
					aacStream = new AacAudioStream(session);
				}
				session.setAudioTrack(aacStream);
				if (context != null) {
					// Preferences are applied only on the AacAudioStream path.
					aacStream.setPreferences(PreferenceManager.getDefaultSharedPreferences(context));
				}
				break;
			case 2:
				AlternateAudioStream alternateStream = (AlternateAudioStream) session.getAudioTrack();
				if (alternateStream == null) {
					alternateStream = new AlternateAudioStream(session);
				}
				session.setAudioTrack(alternateStream);
				break;
			default:
				break;
		}
		// Video encoder
		VideoStream videoStream = session.getVideoTrack();
		if (videoStream == null) {
			// The camera comes from isFrontCamera at this point, not from the cameraId field.
			videoStream = new VideoStream(InvidyoStreamingServerApplication.isFrontCamera() ? 1 : 0, session);
		}
		if (context != null) {
			videoStream.setPreferences(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()));
		}
		session.setVideoTrack(videoStream);

		if (session.getVideoTrack() != null) {
			VideoStream video = session.getVideoTrack();
			video.setVideoQuality(VideoTrackQuality.merge(videoQuality, video.getVideoQuality()));
			video.setSurfaceHolder(surfaceHolder);
			video.setStreamingMode(2);
		}

		if (session.getAudioTrack() != null) {
			Track audioTrack = session.getAudioTrack();
			audioTrack.setAudioQuality(AudioTrackQuality.merge(audioQuality, audioTrack.getAudioQuality()));
			audioTrack.setStreamingMode(0);
		}

		return session;
	}

	/**
	 * Sets the context passed to created sessions and used to read the default shared preferences.
	 *
	 * @param context The context
	 */
	public EncoderBuilder setContext(Context context) {
		this.context = context;
		return this;
	}

	/**
	 * Sets the remote IP, if you don't set it you can always call
	 * {@link Session#setRemoteAddress(InetAddress)}
	 * later.
	 *
	 * @param destination The destination IP of the streaming server
	 */
	private EncoderBuilder setRemoteAddress(InetAddress destination) {
		this.remoteAddress = destination;
		return this;
	}

	private EncoderBuilder setLocalAddress(InetAddress localAddress) {
		this.localAddress = localAddress;
		return this;
	}

	/**
	 * Sets the video quality of created sessions.
	 *
	 * @param quality The quality of the stream
	 */
	public EncoderBuilder setVideoQuality(VideoTrackQuality quality) {
		// Merges with the current quality instead of replacing it, so a new builder starts from
		// its defaults merged with the given quality.
		this.videoQuality = VideoTrackQuality.merge(quality, videoQuality);
		return this;
	}

	/**
	 * Selects the audio stream of created sessions: 1 for {@link AacAudioStream},
	 * 2 for {@link AlternateAudioStream}, any other value for none.
	 */
	public EncoderBuilder setAudioEncoder(int encoder) {
		this.audioEncoder = encoder;
		return this;
	}

	/**
	 * Sets the audio quality of created sessions.
	 *
	 * @param quality
	 */
	public EncoderBuilder setAudioQuality(AudioTrackQuality quality) {
		// Merges with the current quality, the same way setVideoQuality does.
		this.audioQuality = AudioTrackQuality.merge(quality, audioQuality);
		return this;
	}

	public EncoderBuilder setStreamingEnabled(boolean streamingEnabled) {
		this.streamingEnabled = streamingEnabled;
		return this;
	}

	private EncoderBuilder setCameraId(int camera) {
		this.cameraId = camera;
		return this;
	}

	private EncoderBuilder setTtl(int ttl) {
		this.ttl = ttl;
		return this;
	}

	/**
	 * Sets the surface holder handed to the video stream.
	 *
	 * @param surfaceHolder The surface holder
	 */
	public EncoderBuilder setSurfaceHolder(SurfaceHolder surfaceHolder) {
		this.surfaceHolder = surfaceHolder;
		return this;
	}

	/**
	 * Returns a new builder with the same settings.
	 *
	 * @return The new builder
	 */

	public EncoderBuilder copy() {
		// The constructor rereads AppSettings and the camera, then the setters overwrite the
		// encoder and camera with this builder's values.
		return new EncoderBuilder()
				.setRemoteAddress(this.remoteAddress)
				.setLocalAddress(this.localAddress)
				.setSurfaceHolder(this.surfaceHolder)
				.setVideoQuality(this.videoQuality)
				.setStreamingEnabled(this.streamingEnabled)
				.setCameraId(this.cameraId)
				.setTtl(this.ttl)
				.setAudioEncoder(this.audioEncoder)
				.setAudioQuality(this.audioQuality)
				.setHandler(this.handler)
				.setContext(this.context);
	}

}
