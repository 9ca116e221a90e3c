package tr.com.obbetec.invidyobabycam.streaming.video;

import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Base64;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import tr.com.obbetec.core.util.Logger;
import tr.com.obbetec.core.util.VmsClient.EventType;
import tr.com.obbetec.invidyobabycam.EncodingActivity;
import tr.com.obbetec.invidyobabycam.InvidyoStreamingServerApplication;
import tr.com.obbetec.invidyobabycam.streaming.MediaStream;
import tr.com.obbetec.invidyobabycam.streaming.Session;
import tr.com.obbetec.invidyobabycam.util.AppSettings;

/**
 * The camera track of a {@link Session}. The camera runs from the first description on: each NV21
 * preview frame goes to the clip buffer and to motion detection, and while streaming it is also
 * encoded to H.264 with MediaCodec and sent as RTP.
 */
public class VideoStream extends MediaStream implements Camera.PreviewCallback {

	private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;

	private final H264Packetizer h264Packetizer = new H264Packetizer();
	private final MotionDetector motionDetector = new MotionDetector();
	private final Object encoderLock = new Object();
	// A facing, as the builder passes it: CAMERA_FACING_BACK (0) or CAMERA_FACING_FRONT (1).
	private int cameraId;
	private VideoTrackQuality quality = new VideoTrackQuality();
	private SharedPreferences preferences;
	private SurfaceHolder surfaceHolder;
	private boolean torch;

	private volatile Camera camera;
	private volatile int width, height;
	private volatile MediaCodec encoder;
	private volatile ThreadPoolExecutor clipWorker;
	private Thread drainThread;
	private long startNanos;

	public VideoStream(int cameraId, Session session) {
		this.cameraId = cameraId;
		this.packetizer = h264Packetizer;
	}

	public void setPreferences(SharedPreferences preferences) {
		this.preferences = preferences;
	}

	public void setVideoQuality(VideoTrackQuality quality) {
		this.quality = quality;
	}

	public VideoTrackQuality getVideoQuality() {
		return quality;
	}

	public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
		this.surfaceHolder = surfaceHolder;
	}

	/**
	 * True while the camera is open and previewing.
	 */
	public boolean isRunning() {
		return camera != null;
	}

	public synchronized void setTorch(boolean on) {
		torch = on;
		Camera opened = camera;
		if (opened != null) {
			Camera.Parameters parameters = opened.getParameters();
			parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
			opened.setParameters(parameters);
		}
	}

	/**
	 * Turns to the other camera and records the choice in the application, so the session rebuilt
	 * after the switch opens the same one. An open camera is reopened, and the encoder restarted.
	 */
	public synchronized void switchCamera() throws IOException {
		cameraId = cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
		InvidyoStreamingServerApplication.setFrontCamera(cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT);
		// The torch belongs to the back camera.
		torch = false;
		if (camera != null) {
			boolean encoding = encoder != null;
			stopEncoder();
			closeCamera();
			openCamera();
			if (encoding) {
				startEncoder();
			}
		}
	}

	/**
	 * Opens the camera first, since the SDP describes the size it gives.
	 */
	@Override
	public synchronized String getMediaDescription() throws IOException {
		if (camera == null) {
			openCamera();
		}
		if (h264Packetizer.getSps() == null || h264Packetizer.getPps() == null) {
			probeParameterSets();
		}
		byte[] sps = h264Packetizer.getSps(), pps = h264Packetizer.getPps();
		StringBuilder description = new StringBuilder();
		description.append("m=video 0 RTP/AVP 96\r\n");
		description.append("a=rtpmap:96 H264/90000\r\n");
		description.append("a=fmtp:96 packetization-mode=1");
		if (sps != null && pps != null) {
			description.append(";profile-level-id=").append(String.format("%02x%02x%02x", sps[1] & 0xFF, sps[2] & 0xFF, sps[3] & 0xFF));
			description.append(";sprop-parameter-sets=").append(Base64.encodeToString(sps, Base64.NO_WRAP)).append(',').append(Base64.encodeToString(pps, Base64.NO_WRAP));
		}
		description.append("\r\n");
		return description.toString();
	}

	@Override
	protected void startStream() throws IOException {
		if (camera == null) {
			openCamera();
		}
		startEncoder();
	}

	@Override
	protected void stopStream() {
		stopEncoder();
	}

	/**
	 * Also closes a camera that a description opened without a start.
	 */
	@Override
	public synchronized void stop() {
		super.stop();
		closeCamera();
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera unused) {
		final long now = System.currentTimeMillis();
		// The clip buffer saves and uploads a clip on the thread that hands it a frame, so frames
		// go to it from a worker; while the worker is busy they are dropped.
		clipWorker.execute(new Runnable() {
			public void run() {
				EncodingActivity.sendFrame(data, now, ImageFormat.NV21);
			}
		});
		if (EncodingActivity.motionEnabled) {
			if (motionDetector.detect(data, width, height, now)) {
				EncodingActivity.sendAlarm(now, EventType.MOTION);
			}
		} else {
			motionDetector.reset();
		}
		encode(data);
	}

	/**
	 * Opens the camera of the wanted facing at the preview size closest to the settings (which
	 * then hold that size) and starts the preview on the surface holder.
	 */
	private void openCamera() throws IOException {
		Camera opened;
		try {
			opened = Camera.open(findCamera());
		} catch (RuntimeException e) {
			throw new IOException("Camera " + cameraId + " could not be opened: " + e.getMessage());
		}
		clipWorker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>(), new ThreadPoolExecutor.DiscardPolicy());
		motionDetector.reset();
		try {
			Camera.Parameters parameters = opened.getParameters();
			AppSettings.chooseClosestResolution(parameters);
			width = AppSettings.getPreviewWidth();
			height = AppSettings.getPreviewHeight();
			parameters.setPreviewSize(width, height);
			parameters.setPreviewFormat(ImageFormat.NV21);
			// The narrowest frame rate range that holds the wanted rate.
			int[] fps = null;
			for (int[] range : parameters.getSupportedPreviewFpsRange()) {
				if (range[0] <= quality.framerate * 1000 && quality.framerate * 1000 <= range[1] && (fps == null || range[1] - range[0] < fps[1] - fps[0])) {
					fps = range;
				}
			}
			if (fps != null) {
				parameters.setPreviewFpsRange(fps[0], fps[1]);
			}
			if (torch) {
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			}
			opened.setParameters(parameters);
			opened.setPreviewDisplay(surfaceHolder);
			opened.setPreviewCallback(this);
			opened.startPreview();
		} catch (IOException | RuntimeException e) {
			opened.release();
			clipWorker.shutdown();
			throw new IOException("Camera " + cameraId + " could not be started: " + e.getMessage());
		}
		camera = opened;
		Logger.logInfo("CamServer", "Camera " + cameraId + " previewing at " + width + "x" + height);
	}

	// The index of the camera with the wanted facing, or cameraId when none reports it.
	private int findCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == cameraId) {
				return i;
			}
		}
		return cameraId;
	}

	private void closeCamera() {
		Camera opened = camera;
		if (opened == null) return;
		camera = null;
		opened.setPreviewCallback(null);
		opened.stopPreview();
		opened.release();
		clipWorker.shutdown();
	}

	private MediaCodec createEncoder() throws IOException {
		MediaCodec codec = MediaCodec.createEncoderByType(MIME_TYPE);
		MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
		format.setInteger(MediaFormat.KEY_BIT_RATE, quality.bitrate);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, quality.framerate);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		codec.start();
		return codec;
	}

	private void startEncoder() throws IOException {
		final MediaCodec codec = createEncoder();
		startNanos = System.nanoTime();
		synchronized (encoderLock) {
			encoder = codec;
		}
		drainThread = new Thread(new Runnable() {
			public void run() {
				MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
				try {
					while (encoder == codec) {
						drainOutput(codec, info, true);
					}
				} catch (RuntimeException e) {
					Logger.logError("CamServer", "Video encoder output failed: " + e.getMessage());
				}
			}
		}, "VideoEncoder");
		drainThread.start();
	}

	private void stopEncoder() {
		MediaCodec codec = encoder;
		if (codec == null) return;
		synchronized (encoderLock) {
			encoder = null;
		}
		try {
			drainThread.join();
		} catch (InterruptedException ignore) {
		}
		codec.stop();
		codec.release();
	}

	private void encode(byte[] frame) {
		synchronized (encoderLock) {
			MediaCodec codec = encoder;
			if (codec == null) return;
			try {
				// With no free input buffer the encoder is behind, and the frame is dropped.
				int index = codec.dequeueInputBuffer(10000);
				if (index >= 0) {
					queueFrame(codec, index, frame, (System.nanoTime() - startNanos) / 1000);
				}
			} catch (RuntimeException e) {
				Logger.logError("CamServer", "Video encoding failed: " + e.getMessage());
			}
		}
	}

	private void queueFrame(MediaCodec codec, int index, byte[] frame, long timeUs) {
		int ySize = width * height;
		ByteBuffer input = codec.getInputBuffer(index);
		input.clear();
		input.put(frame, 0, ySize);
		// NV21 has V before U in each chroma pair, YUV420SemiPlanar has U first.
		for (int i = ySize; i + 1 < ySize * 3 / 2; i += 2) {
			input.put(frame[i + 1]).put(frame[i]);
		}
		codec.queueInputBuffer(index, 0, ySize * 3 / 2, timeUs, 0);
	}

	/**
	 * Takes one output of the codec: csd-0/csd-1 of a new output format and codec config buffers
	 * only update the parameter sets; an access unit is sent, or with send false only searched for
	 * parameter sets.
	 */
	private void drainOutput(MediaCodec codec, MediaCodec.BufferInfo info, boolean send) {
		int index = codec.dequeueOutputBuffer(info, 10000);
		if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			MediaFormat format = codec.getOutputFormat();
			for (String key : new String[]{"csd-0", "csd-1"}) {
				if (format.containsKey(key)) {
					ByteBuffer csd = format.getByteBuffer(key).duplicate();
					byte[] data = new byte[csd.remaining()];
					csd.get(data);
					h264Packetizer.readParameterSets(data, data.length);
				}
			}
		} else if (index >= 0) {
			ByteBuffer output = codec.getOutputBuffer(index);
			output.limit(info.offset + info.size);
			output.position(info.offset);
			byte[] data = new byte[info.size];
			output.get(data);
			codec.releaseOutputBuffer(index, false);
			if (!send || (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
				h264Packetizer.readParameterSets(data, data.length);
			} else {
				h264Packetizer.sendAccessUnit(data, data.length, info.presentationTimeUs);
			}
		}
	}

	/**
	 * The SDP needs the SPS and PPS before anything is encoded. They come from the preferences for
	 * this size and rate, or from a second encoder given gray frames for up to 3 s. Without them the
	 * SDP leaves them out, and receivers take them from the stream, where they precede each IDR.
	 */
	private void probeParameterSets() {
		String key = "h264-" + width + "x" + height + "-" + quality.framerate + "-" + quality.bitrate;
		String saved = preferences == null ? null : preferences.getString(key, null);
		if (saved != null) {
			byte[] data = Base64.decode(saved, Base64.NO_WRAP);
			h264Packetizer.readParameterSets(data, data.length);
			return;
		}
		try {
			MediaCodec codec = createEncoder();
			try {
				byte[] frame = new byte[width * height * 3 / 2];
				Arrays.fill(frame, width * height, frame.length, (byte) 128);
				MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
				long deadline = System.currentTimeMillis() + 3000;
				for (int n = 0; (h264Packetizer.getSps() == null || h264Packetizer.getPps() == null) && System.currentTimeMillis() < deadline; ) {
					int index = codec.dequeueInputBuffer(10000);
					if (index >= 0) {
						queueFrame(codec, index, frame, n++ * 1000000L / quality.framerate);
					}
					drainOutput(codec, info, false);
				}
			} finally {
				codec.stop();
				codec.release();
			}
		} catch (IOException | RuntimeException e) {
			Logger.logError("CamServer", "No H.264 parameter sets: " + e.getMessage());
		}
		byte[] sps = h264Packetizer.getSps(), pps = h264Packetizer.getPps();
		if (sps != null && pps != null && preferences != null) {
			byte[] data = new byte[8 + sps.length + pps.length];
			data[3] = 1;
			System.arraycopy(sps, 0, data, 4, sps.length);
			data[7 + sps.length] = 1;
			System.arraycopy(pps, 0, data, 8 + sps.length, pps.length);
			preferences.edit().putString(key, Base64.encodeToString(data, Base64.NO_WRAP)).apply();
		}
	}
}
