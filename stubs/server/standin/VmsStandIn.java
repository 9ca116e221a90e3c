// Stand-in for the VMS backend (cannot be had here); test sources, started in-process by the tests and the start example.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the VMS backend (the real one cannot be had): one in-process server that keeps real
 * state and answers every request the app makes. HTTPS on 443 for every host in stubs/hosts
 * ({@link Api}), the tunnel service on TLS 49997/49996 and the media server's relay endpoints
 * ({@link Tunnel}), FTP on 21 ({@link Ftp}). {@link #start()} starts it once; the other static
 * methods seed and inspect its state for tests. Once per JVM needs -Dorg.robolectric.packagesToNotAcquire=standin.
 * (else every Robolectric sandbox loads its own copy, and the second cannot bind the ports).
 */
public final class VmsStandIn {
	/** Host of the media server: relay endpoints, stream and audio URIs, images, clips. */
	public static final String MEDIA_HOST = "www.streaming-host.example";
	/** Key store made by stubs/server/make-keystore. */
	static final String KEY_STORE = "target/stub-keystore.jks";
	/** A clip covers the event time -2 s .. +8 s (streaming/FrameSink). */
	static final long CLIP_MS = 10000L;

	public static class Account {
		public long id;
		public String email, password, name = "", surname = "", socialKey;
		public boolean verified = true;
	}

	public static class Camera {
		public long id;
		public String serial, name, deviceId = "", macId = "", model = "", osVersion = "", platform = "Android";
		public long ownerId;
		public boolean setup, closed, hasFlash, hasFace, motion = true, audio = true, face = true, streaming;
		public int nightVision, videoQuality, motionSensitivity, audioSensitivity;
		public long closedUntil;
		/** Last hello, relay connection or seeding; online while recent. */
		public volatile long lastSeen;
		public String localIp;
		/** Set by a test: the next hello answers restart_mobroxy. */
		public volatile boolean restartRequested;
		/** Set by a test: setting_up is answered, but the camera stays not set up. */
		public volatile boolean setupHeld;
		/** Every push-to-talk POST to this camera's audio URI, appended. */
		public final ByteArrayOutputStream pttAudio = new ByteArrayOutputStream();

		public boolean isOnline() {
			return System.currentTimeMillis() - lastSeen < 60000L || Tunnel.relayAlive(serial, false);
		}
	}

	public static class Event {
		public long id, start, end;
		public Camera camera;
		public List<String> types = new ArrayList<>();
		public String personName = "";
		public File clip;
	}

	public static class Person {
		public long id, ownerId;
		public String name;
	}

	public static class Face {
		public long id, time;
		public Camera camera;
		public Long personId, eventId;
		public boolean hidden;
	}

	public static class Push {
		public long id, ownerId;
		public String regId, name, type, appName;
		/** serial to the notification types csv chosen for that camera. */
		public final Map<String, String> types = new HashMap<>();
	}

	static final AtomicLong ids = new AtomicLong(1000);
	static final Map<String, Account> accounts = new LinkedHashMap<>();
	static final Map<String, Long> sessions = new HashMap<>();
	static final Map<String, Camera> cameras = new LinkedHashMap<>();
	static final List<Event> events = new ArrayList<>();
	static final List<Person> persons = new ArrayList<>();
	static final List<Face> faces = new ArrayList<>();
	static final List<Push> pushes = new ArrayList<>();
	/** account id + ":" + serial to the e-mail notification switch. */
	static final Map<String, Boolean> emailNotify = new HashMap<>();
	static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	/** While set, no service answers: connections are closed unanswered (the "no reply" case). */
	public static volatile boolean silent;
	/** Client versions below this get "mandatory" from the version check. */
	public static volatile int requiredVersion;
	/** While cleared, a plain sign-up makes an account that must verify its e-mail before it can log in. */
	public static volatile boolean signupsVerified = true;

	static SSLContext tls;
	static File ftpRoot;
	private static boolean started;

	private VmsStandIn() {
	}

	/** Starts every service once; later calls do nothing. */
	public static synchronized void start() throws Exception {
		if (started)
			return;
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(KEY_STORE)) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		ExecutorService pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin");
			t.setDaemon(true);
			return t;
		});
		HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", new Api());
		https.setExecutor(pool);
		https.start();
		// Plain HTTP on 80 for the push-to-talk audio URI: under Robolectric android-all's own
		// org.apache.http.conn.ssl.SSLSocketFactory displaces httpclient's, so DefaultHttpClient cannot post over TLS.
		HttpServer http = HttpServer.create(new InetSocketAddress(80), 50);
		http.createContext("/", new Api());
		http.setExecutor(pool);
		http.start();
		Tunnel.start(pool);
		ftpRoot = new File("target/standin-ftp");
		ftpRoot.mkdirs();
		Ftp.start(ftpRoot);
		started = true;
	}

	static long nextId() {
		return ids.incrementAndGet();
	}

	/** Adds an account as sign-up does; an unverified one is refused at login with -16. */
	public static synchronized Account addAccount(String email, String password, boolean verified) {
		Account a = new Account();
		a.id = nextId();
		a.email = email;
		a.password = password;
		a.verified = verified;
		accounts.put(email, a);
		return a;
	}

	public static synchronized Account account(String email) {
		return accounts.get(email);
	}

	/** Adds a camera of that account, registered, set up and online. */
	public static synchronized Camera addCamera(String ownerEmail, String serial, String name) {
		Camera c = new Camera();
		c.id = nextId();
		c.serial = serial;
		c.name = name;
		c.ownerId = accounts.get(ownerEmail).id;
		c.setup = true;
		c.lastSeen = System.currentTimeMillis();
		cameras.put(serial, c);
		return c;
	}

	public static synchronized Camera camera(String serial) {
		return cameras.get(serial);
	}

	/** Adds a detection event of that camera (types are EventType names), as an uploaded clip does. */
	public static synchronized Event addEvent(String serial, long start, String... types) {
		Event e = new Event();
		e.id = nextId();
		e.camera = cameras.get(serial);
		e.start = start;
		e.end = start + CLIP_MS;
		Collections.addAll(e.types, types);
		events.add(e);
		if (e.types.contains("FACE"))
			addFace(e);
		return e;
	}

	/** A face the detector found in an event, not yet recognised. */
	static Face addFace(Event e) {
		Face f = new Face();
		f.id = nextId();
		f.camera = e.camera;
		f.eventId = e.id;
		f.time = e.start;
		faces.add(f);
		return f;
	}

	/** Events of that camera, newest first. */
	public static synchronized List<Event> events(String serial) {
		List<Event> list = new ArrayList<>();
		for (Event e : events)
			if (e.camera.serial.equals(serial))
				list.add(e);
		list.sort((a, b) -> Long.compare(b.start, a.start));
		return list;
	}

	public static synchronized List<Face> faces(String serial) {
		List<Face> list = new ArrayList<>();
		for (Face f : faces)
			if (f.camera.serial.equals(serial))
				list.add(f);
		return list;
	}

	public static synchronized List<Push> pushes(String email) {
		List<Push> list = new ArrayList<>();
		for (Push p : pushes)
			if (p.ownerId == accounts.get(email).id)
				list.add(p);
		return list;
	}

	/** Every request received, oldest first: "host path body" (tunnel frames as "tunnel:port frame"). */
	public static List<String> requests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	/**
	 * The connection the camera's relay made to its media-server endpoint (http: the 49996 tunnel,
	 * else the RTSP one), waiting up to timeoutMs; null if none came. Writing to it talks to the
	 * camera's local server through the relay, as the media server does.
	 */
	public static Socket relay(String serial, boolean http, long timeoutMs) throws InterruptedException {
		return Tunnel.awaitRelay(serial, http, timeoutMs);
	}
}
