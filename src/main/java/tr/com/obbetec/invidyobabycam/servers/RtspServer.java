/*
 * Runs a bound, sticky Android service that accepts RTSP connections on the configured control
 * port and serves one shared Session. A ListenerThread accepts sockets and starts a ClientHandler
 * per connection. Each handler answers OPTIONS, DESCRIBE, SETUP, PLAY and TEARDOWN and attaches
 * the session's track transports to its own socket as interleaved channels. The static viewers,
 * viewerSessions and viewerCount are shared by all handlers, and EncodingActivity.rtspReady
 * follows whether the listener runs. SETUP looks tracks up in the session that the latest DESCRIBE
 * had EncoderBuilder build.
 */
package tr.com.obbetec.invidyobabycam.servers;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tr.com.obbetec.core.util.Logger;
import tr.com.obbetec.invidyobabycam.EncodingActivity;
import tr.com.obbetec.invidyobabycam.InvidyoStreamingServerApplication;
import tr.com.obbetec.invidyobabycam.streaming.EncoderBuilder;
import tr.com.obbetec.invidyobabycam.streaming.MediaStream;
import tr.com.obbetec.invidyobabycam.streaming.Session;
import tr.com.obbetec.invidyobabycam.util.AppSettings;

/**
 * Service running the RTSP server the relay connects to. All clients share one session; its
 * tracks send RTP and RTCP interleaved on the RTSP connection of the client that set them up.
 */
public class RtspServer extends Service {

    // Connected clients, the session each playing client watches, and how many are playing.
    public static final Set<Socket> viewers = Collections.synchronizedSet(new HashSet<Socket>());
    /**
     * Keyed by client socket. The return values of put and remove decide whether viewerCount
     * changes, so a repeated PLAY or TEARDOWN on one socket is counted once.
     */
    public static final Map<Socket, Session> viewerSessions = new ConcurrentHashMap<Socket, Session>();
    public static final AtomicInteger viewerCount = new AtomicInteger(0);

    /**
     * Read once when the class loads, so a later change to the setting takes effect only in a new
     * process.
     */
    private final static int port = AppSettings.getControlPort();
    private final static Pattern trackPattern = Pattern.compile("trackID=(\\d+)");
    /**
     * Reads the client's channel pair; for example, interleaved=2-3 puts RTP on channel 2 and RTCP
     * on channel 3.
     */
    private final static Pattern interleavedPattern = Pattern.compile("interleaved=(\\d+)-(\\d+)");

    private final IBinder binder = new RtspBinder();
    private ListenerThread listenerThread;
    private ServerSocket serverSocket;
    /**
     * Volatile because a DESCRIBE on any handler thread replaces it while other handlers and
     * stop() read it. Every client ends up using the last session built.
     */
    private volatile Session session = new Session();

    /**
     * Does nothing while a listener exists. The ListenerThread constructor binds the port and
     * starts itself, and a failed bind leaves listenerThread null so a later start can retry.
     */
    public void start() {
        if (listenerThread == null) {
            try {
                listenerThread = new ListenerThread();
            } catch (Exception e) {
                InvidyoStreamingServerApplication.logException(e);
                listenerThread = null;
            }
        }
    }

    /**
     * Closes the listener and every client connection and stops the session, which stays readable
     * through getSession.
     */
    public void stop() {
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException e) {
            InvidyoStreamingServerApplication.logException(e);
        }
        // Clearing the reference lets start() create a new listener; the old thread ends once
        // accept fails on the closed socket.
        listenerThread = null;
        EncodingActivity.rtspReady.set(false);
        // Iterating a synchronizedSet needs its lock. Closing each socket makes its handler's read
        // throw, and the handler then runs its own cleanup.
        synchronized (viewers) {
            for (Socket socket : viewers) {
                try {
                    socket.close();
                } catch (IOException ignore) {
                }
            }
        }
        session.stop();
        Logger.logError("RTSP", "Rtsp server is stopped");
    }

    public Session getSession() {
        return session;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then starts the listener again.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        start();
    }

    @Override
    public void onDestroy() {
        stop();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound components reach the running instance through RtspBinder.getService to call start,
        // stop or getSession.
        return binder;
    }

    private class ListenerThread extends Thread {
        public ListenerThread() throws IOException {
            try {
                // The socket is stored on the outer service so that stop() can close it and end
                // the accept loop. The thread starts itself, so constructing it is enough to begin
                // listening.
                serverSocket = new ServerSocket(port);
                start();
            } catch (BindException e) {
                Logger.logInfo("RTSP", "Port already in use !");
                throw e;
            }
        }

        @Override
        public void run() {
            Logger.logInfo("RTSP", "RTSP server listening on port " + serverSocket.getLocalPort());
            EncodingActivity.rtspReady.set(true);
            // accept throws SocketException once the server socket is closed, which ends the loop;
            // other IO errors are logged and accepting continues.
            while (!serverSocket.isClosed()) {
                try {
                    new ClientHandler(serverSocket.accept()).start();
                } catch (SocketException e) {
                    break;
                } catch (IOException e) {
                    InvidyoStreamingServerApplication.logException(e);
                }
            }
            Logger.logError("RTSP", "RTSP server stopped !");
            // rtspReady is cleared here as well, so it follows the thread even if the socket
            // closes without stop().
            EncodingActivity.rtspReady.set(false);
        }
    }

    /**
     * One RTSP connection. Interleaved frames the client sends (RTCP receiver reports) are read
     * and dropped.
     */
    private class ClientHandler extends Thread {
        private final Socket socket;
        private final DataInputStream input;
        private final OutputStream output;
        /**
         * A random 64-bit value with the sign bit cleared, printed in hex as at most 16 digits,
         * for example 7fffffffffffffff at the top of the range.
         */
        private final String sessionId = Long.toHexString(new Random().nextLong() & Long.MAX_VALUE);
        /**
         * Set once this client has bound a track transport in SETUP; run() then stops the session
         * when the connection ends.
         */
        private boolean setUp;

        ClientHandler(Socket socket) throws IOException {
            this.socket = socket;
            this.input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            this.output = socket.getOutputStream();
        }

        @Override
        public void run() {
            viewers.add(socket);
            Logger.logInfo("RTSP", "Rtsp client connected: " + socket.getInetAddress().getHostAddress());
            try {
                String request;
                // Requests are handled one at a time on this thread. A null from readRequest means
                // the client closed the connection.
                while ((request = readRequest()) != null) {
                    handle(request);
                }
            } catch (IOException e) {
                Logger.logError("RTSP", "Rtsp client error: " + e.getMessage());
            }
            try {
                socket.close();
            } catch (IOException ignore) {
            }
            // Cleanup runs after an orderly close and after an IO error alike: the socket leaves
            // viewers, and if this client had set up a track, the shared session is stopped.
            viewers.remove(socket);
            if (setUp) {
                stopWatching();
            }
            Logger.logError("RTSP", "Rtsp client disconnected");
        }

        /**
         * Reads one header block byte by byte until a blank line (CRLF CRLF or LF LF). Between
         * requests it skips each interleaved frame whole: '$', a channel byte, a 16-bit length and
         * the payload, so $ 0x01 0x00 0x20 skips 32 bytes. Stray CR or LF bytes are dropped, and
         * bytes are cast to char, so only ASCII headers come through unchanged.
         */
        private String readRequest() throws IOException {
            StringBuilder request = new StringBuilder();
            while (true) {
                int c = input.read();
                if (c == -1) return null;
                if (request.length() == 0) {
                    if (c == '$') {
                        input.readUnsignedByte();
                        input.readFully(new byte[input.readUnsignedShort()]);
                        continue;
                    }
                    if (c == '\r' || c == '\n') continue;
                }
                request.append((char) c);
                int n = request.length();
                if ((n >= 4 && request.substring(n - 4).equals("\r\n\r\n")) || (n >= 2 && request.substring(n - 2).equals("\n\n"))) {
                    return request.toString();
                }
            }
        }

        private void handle(String request) throws IOException {
            // Header names are lower-cased so that cseq and transport are found whatever the
            // client's casing; a repeated header keeps its last value.
            String[] lines = request.split("\r?\n");
            String[] requestLine = lines[0].split(" ");
            String method = requestLine[0];
            String uri = requestLine.length > 1 ? requestLine[1] : "";
            Map<String, String> headers = new HashMap<String, String>();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
                }
            }
            // The body is read and discarded so that the next readRequest starts at the next
            // request.
            if (headers.containsKey("content-length")) {
                input.readFully(new byte[Integer.parseInt(headers.get("content-length"))]);
            }
            // A request without CSeq is answered with CSeq 0.
            String cseq = headers.containsKey("cseq") ? headers.get("cseq") : "0";
            Logger.logInfo("RTSP", "Rtsp request: " + lines[0]);

            try {
                if (method.equals("OPTIONS")) {
                    reply(cseq, "200 OK", "Public: DESCRIBE, SETUP, TEARDOWN, PLAY, OPTIONS\r\n", "");
                } else if (method.equals("DESCRIBE")) {
                    // Each DESCRIBE replaces the shared session with the one EncoderBuilder builds
                    // from this socket and the current session, which changes the session for
                    // every client.
                    session = EncoderBuilder.getInstance().createSession(socket, session);
                    session.setRemoteAddress(socket.getInetAddress());
                    session.setLocalAddress(socket.getLocalAddress());
                    // Content-Base lets the client resolve relative control URLs such as trackID=0
                    // against this host and port.
                    reply(cseq, "200 OK", "Content-Base: rtsp://" + socket.getLocalAddress().getHostAddress() + ":" + port + "/\r\n"
                            + "Content-Type: application/sdp\r\n", session.getSessionDescription());
                } else if (method.equals("SETUP")) {
                    setup(cseq, uri, headers.get("transport"));
                } else if (method.equals("PLAY")) {
                    session.start();
                    // The viewer is counted only on the first PLAY from this socket; a repeated
                    // PLAY still calls session.start and replies.
                    if (viewerSessions.put(socket, session) == null) {
                        Logger.logInfo("Obbetec", "People watching " + viewerCount.incrementAndGet());
                    }
                    reply(cseq, "200 OK", "Session: " + sessionId + "\r\nRange: npt=0.000-\r\n", "");
                } else if (method.equals("TEARDOWN")) {
                    stopWatching();
                    reply(cseq, "200 OK", "Session: " + sessionId + "\r\n", "");
                } else {
                    reply(cseq, "501 Not Implemented", "", "");
                }
            } catch (IOException | RuntimeException e) {
                InvidyoStreamingServerApplication.logException(e);
                reply(cseq, "500 Internal Server Error", "", "");
            }
        }

        /**
         * Only RTP over the RTSP connection is offered: the relay is the one way in.
         */
        private void setup(String cseq, String uri, String transport) throws IOException {
            Matcher track = trackPattern.matcher(uri);
            if (!track.find()) {
                reply(cseq, "400 Bad Request", "", "");
                return;
            }
            int trackId = Integer.parseInt(track.group(1));
            if (!session.hasTrack(trackId)) {
                reply(cseq, "404 Not Found", "", "");
                return;
            }
            // Any transport spec containing TCP is accepted, such as
            // RTP/AVP/TCP;unicast;interleaved=0-1; a UDP-only spec gets 461.
            if (transport == null || !transport.contains("TCP")) {
                reply(cseq, "461 Unsupported Transport", "", "");
                return;
            }
            // Default channels when the client names none: track 1 gets 2 for RTP and 3 for RTCP.
            int rtpChannel = 2 * trackId, rtcpChannel = 2 * trackId + 1;
            Matcher interleaved = interleavedPattern.matcher(transport);
            if (interleaved.find()) {
                rtpChannel = Integer.parseInt(interleaved.group(1));
                rtcpChannel = Integer.parseInt(interleaved.group(2));
            }
            MediaStream stream = session.getTrack(trackId);
            // From here on the track's RTP and RTCP go to this client's socket output, framed on
            // the two chosen channels.
            stream.getPacketizer().getTransport().open(output, rtpChannel, rtcpChannel);
            setUp = true;
            reply(cseq, "200 OK", "Transport: RTP/AVP/TCP;unicast;interleaved=" + rtpChannel + "-" + rtcpChannel
                    + ";ssrc=" + String.format("%08X", stream.getPacketizer().getTransport().getSsrc()) + "\r\n"
                    + "Session: " + sessionId + "\r\n", "");
        }

        private void stopWatching() {
            // Stops the shared session and uncounts this socket if it was playing. When run()
            // calls it again after a TEARDOWN, only the session stop repeats, because the count
            // changes once.
            setUp = false;
            session.stop();
            if (viewerSessions.remove(socket) != null) {
                Logger.logInfo("Obbetec", "People watching " + viewerCount.decrementAndGet());
            }
        }

        private void reply(String cseq, String status, String headers, String body) throws IOException {
            byte[] content = body.getBytes("UTF-8");
            String response = "RTSP/1.0 " + status + "\r\n" + "CSeq: " + cseq + "\r\n" + headers
                    + "Content-Length: " + content.length + "\r\n\r\n";
            // Held while writing so that a reply's status, headers and body go out together with
            // respect to other writers that lock the same stream.
            synchronized (output) {
                output.write(response.getBytes("UTF-8"));
                output.write(content);
                output.flush();
            }
        }
    }

    public class RtspBinder extends Binder {
        public RtspServer getService() {
            return RtspServer.this;
        }
    }

}
