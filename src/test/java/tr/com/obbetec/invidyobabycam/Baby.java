package tr.com.obbetec.invidyobabycam;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import standin.VmsStandIn;
import tr.com.obbetec.invidyobabycam.servers.RtspServer;
import tr.com.obbetec.invidyobabycam.streaming.FrameSink;
import tr.com.obbetec.invidyobabycam.util.AppSettings;
import tr.com.obbetec.invidyobabycam.util.AppSettings.Sensitivity;
import tr.com.obbetec.invidyobabycam.util.AppSettings.VideoQuality;

/** Baby-mode bench: a phone with a back and a front camera, an H.264 encoder and a paced microphone; the baby-mode tests extend it. */
abstract class Baby {
	/** What the fake encoder gives for every frame: SPS, PPS and an IDR slice. */
	static final byte[] ANNEX_B = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, 1, 2, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x38, (byte) 0x80,
			0, 0, 0, 1, 0x65, (byte) 0x88, 1, 2, 3, 4, 5};
	/** The microphone's level: each sample it gives is +-level. */
	static volatile short level;
	/**
	 * Every activity from start; close tears them down after each test.
	 */
	static final List<ActivityController<?>> started = new ArrayList<>();

	/** Resets what the baby side keeps in statics and gives the phone its cameras, encoder and microphone. */
	@Before
	public void reset() throws Exception {
		StartAndLoginTest.reset();
		InvidyoStreamingServerApplication.setFrontCamera(false);
		// Cleared so no test sees the previous test's RTSP server.
		ReflectionHelpers.setStaticField(EncodingActivity.class, "rtspServer", null);
		// A handler on the main looper, so posted UI work runs when a test idles that looper.
		InvidyoActivityBase.uiHandler = new Handler(Looper.getMainLooper());
		EncodingActivity.paused.set(false);
		EncodingActivity.flashOn.set(false);
		EncodingActivity.rtspResetNeeded.set(false);
		EncodingActivity.rtspResetting.set(false);
		EncodingActivity.rtspReady.set(false);
		EncodingActivity.httpReady.set(false);
		EncodingActivity.restartRequested.set(false);
		EncodingActivity.motionSensitivity = EncodingActivity.audioSensitivity = Sensitivity.NORMAL;
		EncodingActivity.videoQuality = VideoQuality.NORMAL;
		EncodingActivity.motionEnabled = EncodingActivity.audioEnabled = EncodingActivity.faceEnabled = true;
		EncodingActivity.batteryLevel = null;
		FrameSink.reset();
		// Camera ids 0 and 1 get facing 0 (back) and 1 (front).
		for (int facing = 0; facing < 2; facing++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facing;
			ShadowCamera.addCameraInfo(facing, info);
		}
		// Every frame fed to the encoder comes out as ANNEX_B.
		ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(115200, 10000, (in, out) -> out.put(ANNEX_B)));
		level = 0;
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
				try {
					// Paces reads in real time: 1600 samples at 16000 Hz sleep 100 ms. An
					// interrupt ends the read with 0 samples.
					Thread.sleep(size * 1000L / AppSettings.getAudioSampleRate());
				} catch (InterruptedException e) {
					return 0;
				}
				for (int i = 0; i < size; i++)
					audioData[offset + i] = (short) (i % 2 == 0 ? level : -level);
				return size;
			}
		});
	}

	/** Ends every activity a test started, so servers, relays and periodic tasks stop. */
	@After
	public void close() {
		for (ActivityController<?> c : started)
			c.pause().stop().destroy();
		started.clear();
	}

	/** A phone already registered and set up as that user's camera. */
	static VmsStandIn.Camera camera(String email, String serial) {
		StartAndLoginTest.signIn(email);
		InvidyoStreamingServerApplication.setUniqueIdentifier(serial);
		return VmsStandIn.addCamera(email, serial, "Crib");
	}

	static <T extends android.app.Activity> ActivityController<T> start(Class<T> type) {
		ActivityController<T> c = Robolectric.buildActivity(type, new Intent()).setup();
		started.add(c);
		if (type == EncodingActivity.class) // its start check runs off the UI thread: wait until it is acted on
			Screens.waitFor(() -> ReflectionHelpers.<AtomicInteger>getStaticField(type, "startupResult").get() == 0
					|| ReflectionHelpers.getField(c.get(), "httpIntent") != null, 10000);
		return c;
	}

	static RtspServer rtspServer() {
		return ReflectionHelpers.getStaticField(EncodingActivity.class, "rtspServer");
	}

	/** The camera the session's video track opened. */
	static Camera device() {
		return ReflectionHelpers.getField(rtspServer().getSession().getVideoTrack(), "camera");
	}

	/** A new relay connection of the phone, other than old, as the media server gets it; null if none came. */
	static Socket newRelay(String serial, boolean http, Socket old, long timeoutMs) throws Exception {
		// Asks again every 100 ms until the deadline; waitFor on a never-true condition is only a
		// pause.
		for (long end = System.currentTimeMillis() + timeoutMs; System.currentTimeMillis() < end; Screens.waitFor(() -> false, 100)) {
			Socket s = VmsStandIn.relay(serial, http, 200);
			// A socket other than old means the phone has reconnected.
			if (s != null && s != old)
				return s;
		}
		return null;
	}

	static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Reads up to the newline; -1 before it means the peer closed. trim drops the \r.
		for (int c; (c = in.read()) != '\n'; b.write(c))
			if (c < 0)
				throw new IOException("closed");
		return b.toString("UTF-8").trim();
	}

	/** One request to the phone's control server through its relay, as the media server sends it; the body. */
	static String http(Socket relay, String request) throws IOException {
		relay.setSoTimeout(10000);
		relay.getOutputStream().write((request + " HTTP/1.1\r\nHost: phone\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		InputStream in = relay.getInputStream();
		String l;
		// Skips blank lines before the status line.
		while ((l = line(in)).isEmpty())
			;
		int length = 0;
		for (; !l.isEmpty(); l = line(in))
			if (l.startsWith("Content-Length:"))
				length = Integer.parseInt(l.substring(15).trim());
		// Without the header the body is taken as empty.
		byte[] body = new byte[length];
		new DataInputStream(in).readFully(body);
		return new String(body, StandardCharsets.UTF_8);
	}

	/** The media server's RTSP client on the phone's relay; media comes interleaved on it. */
	static final class Viewer {
		final DataInputStream in;
		final OutputStream out;
		int cseq;

		Viewer(Socket relay) throws IOException {
			relay.setSoTimeout(10000);
			in = new DataInputStream(relay.getInputStream());
			out = relay.getOutputStream();
		}

		/** Sends a request for the track ("" or "trackID=n") and returns the reply with its body. */
		String call(String method, String track, String headers) throws IOException {
			// CSeq counts up from 1, one per request.
			out.write((method + " rtsp://127.0.0.1:9086/" + track + " RTSP/1.0\r\nCSeq: " + ++cseq + "\r\n" + headers + "\r\n")
					.getBytes(StandardCharsets.US_ASCII));
			int c;
			// An interleaved frame is '$', a channel byte and a two-byte big-endian length, then
			// the data.
			while ((c = in.read()) == '$') { // media sent before the reply
				in.readUnsignedByte();
				in.readFully(new byte[in.readUnsignedShort()]);
			}
			StringBuilder reply = new StringBuilder();
			int length = 0;
			// The first character was consumed by the '$' check and is put back in front.
			for (String l = (char) c + line(in); !l.isEmpty(); l = line(in)) {
				reply.append(l).append('\n');
				if (l.startsWith("Content-Length:"))
					length = Integer.parseInt(l.substring(15).trim());
			}
			byte[] body = new byte[length];
			in.readFully(body);
			return reply + new String(body, StandardCharsets.UTF_8);
		}

		/** DESCRIBE, SETUP of both tracks on channels 0-1 (audio) and 2-3 (video), PLAY. */
		void play() throws IOException {
			call("DESCRIBE", "", "");
			call("SETUP", "trackID=0", "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n");
			call("SETUP", "trackID=1", "Transport: RTP/AVP/TCP;unicast;interleaved=2-3\r\n");
			call("PLAY", "", "");
		}

		/** The next interleaved packet on that channel (others are passed over). */
		byte[] packet(int channel) throws IOException {
			while (true) {
				// Anything but '$' here, such as a late RTSP reply, ends the read with an
				// exception.
				if (in.read() != '$')
					throw new IOException("not interleaved");
				int ch = in.readUnsignedByte();
				byte[] p = new byte[in.readUnsignedShort()];
				in.readFully(p);
				if (ch == channel)
					return p;
			}
		}

		/** Reads and drops the media from now on, as a media server keeps pulling it. */
		void drain() {
			Thread t = new Thread(() -> {
				try {
					while (in.read(new byte[4096]) >= 0)
						;
				} catch (IOException e) {
					// the phone closed the relay
				}
			});
			// A daemon, so the thread never keeps the test JVM alive; it ends when the relay
			// closes.
			t.setDaemon(true);
			t.start();
		}
	}
}
