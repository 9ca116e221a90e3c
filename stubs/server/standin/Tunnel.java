// Stand-in for the VMS backend (cannot be had here); test sources, started in-process by the tests and the start example.
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the VMS backend's tunnel service: TLS ports 49997 (RTSP) and 49996 (HTTP) answer
 * GET-IP-PORT:serial with IP-PORT=host:port, the camera's own relay endpoint on the media server,
 * and GET-TNL-STATE:serial with ACK while the camera's relay connection there is up. Frames are a
 * 4-byte big-endian length and that many bytes, both ways (core.util.VmsClient).
 */
final class Tunnel {
	static final int RTSP_PORT = 49997, HTTP_PORT = 49996;

	/** One relay endpoint: a TLS server socket per camera and tunnel, and the last connection it accepted. */
	static final class Endpoint {
		ServerSocket server;
		Socket socket;
	}

	static final Map<String, Endpoint> endpoints = new HashMap<>();
	static ExecutorService pool;

	private Tunnel() {
	}

	static void start(ExecutorService executor) throws IOException {
		pool = executor;
		listen(RTSP_PORT, false);
		listen(HTTP_PORT, true);
	}

	private static void listen(int port, boolean http) throws IOException {
		ServerSocket server = VmsStandIn.tls.getServerSocketFactory().createServerSocket(port);
		pool.execute(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					pool.execute(() -> serve(s, port, http));
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	private static void serve(Socket s, int port, boolean http) {
		try (Socket socket = s) {
			socket.setSoTimeout(10000);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			String msg = read(in);
			if (VmsStandIn.silent)
				return;
			VmsStandIn.requests.add("tunnel:" + port + " " + msg);
			String serial = msg.substring(msg.indexOf(':') + 1).trim();
			VmsStandIn.Camera camera = VmsStandIn.camera(serial);
			if (msg.startsWith("GET-IP-PORT:")) {
				if (camera == null || !camera.setup)
					write(out, "NOT-SET-UP");
				else
					write(out, "IP-PORT=" + VmsStandIn.MEDIA_HOST + ":" + endpoint(serial, http).server.getLocalPort());
				VmsStandIn.requests.add("tunnel:" + port + " " + read(in));
			} else if (msg.startsWith("GET-TNL-STATE:")) {
				write(out, relayAlive(serial, http) ? "ACK" : "NACK");
			} else {
				write(out, "ERROR");
			}
		} catch (IOException e) {
			// the camera went away; nothing to answer
		}
	}

	static String read(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return new String(b, "US-ASCII");
	}

	static void write(DataOutputStream out, String msg) throws IOException {
		byte[] b = msg.getBytes("US-ASCII");
		out.writeInt(b.length);
		out.write(b);
		out.flush();
	}

	/** The camera's endpoint for that tunnel, opened on first use and kept, so the port identifies the camera. */
	static synchronized Endpoint endpoint(String serial, boolean http) throws IOException {
		String key = serial + (http ? "/http" : "/rtsp");
		Endpoint ep = endpoints.get(key);
		if (ep == null) {
			ep = new Endpoint();
			ep.server = VmsStandIn.tls.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
			endpoints.put(key, ep);
			Endpoint endpoint = ep;
			pool.execute(() -> {
				while (true) {
					Socket s;
					try {
						s = endpoint.server.accept();
					} catch (IOException e) {
						return;
					}
					pool.execute(() -> accepted(serial, endpoint, s));
				}
			});
		}
		return ep;
	}

	/** Finishes the TLS handshake the camera waits for, then makes this the camera's relay connection. */
	private static void accepted(String serial, Endpoint endpoint, Socket s) {
		try {
			((SSLSocket) s).startHandshake();
		} catch (IOException e) {
			return;
		}
		synchronized (Tunnel.class) {
			try {
				if (endpoint.socket != null)
					endpoint.socket.close();
			} catch (IOException e) {
				// already gone
			}
			endpoint.socket = s;
			Tunnel.class.notifyAll();
		}
		VmsStandIn.Camera camera = VmsStandIn.camera(serial);
		if (camera != null)
			camera.lastSeen = System.currentTimeMillis();
	}

	static synchronized boolean relayAlive(String serial, boolean http) {
		Endpoint ep = endpoints.get(serial + (http ? "/http" : "/rtsp"));
		return ep != null && ep.socket != null && !ep.socket.isClosed();
	}

	static synchronized Socket awaitRelay(String serial, boolean http, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!relayAlive(serial, http) && System.currentTimeMillis() < end)
			Tunnel.class.wait(Math.max(1, end - System.currentTimeMillis()));
		return relayAlive(serial, http) ? endpoints.get(serial + (http ? "/http" : "/rtsp")).socket : null;
	}
}
