/*
 * Holds one streaming session: an audio track at index 0, a video track at index 1, the local and
 * remote address, a TTL and a socket. getSessionDescription builds an SDP text from these, with an
 * RTSP control URL for each track that is present. start and stop act on audio first, then video.
 * Track starts, stops and description building all lock one static object shared by every session.
 */
package tr.com.obbetec.invidyobabycam.streaming;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import tr.com.obbetec.invidyobabycam.util.AppSettings;
import tr.com.obbetec.invidyobabycam.streaming.audio.Track;
import tr.com.obbetec.invidyobabycam.streaming.video.VideoStream;

public class Session {

	/**
	 * Static, so these operations are serialized across all sessions, not just within one.
	 */
	private final static Object lock = new Object();
	
	private volatile VideoStream videoTrack;
	private volatile Track audioTrack;
	private final long sessionId;
	private volatile InetAddress localAddress, remoteAddress;
	private volatile int ttl = 64;
	private Context context;

	private Socket socket;

	public Socket getSocket() {
		return socket;
	}

	public void setSocket(Socket socket) {
		this.socket = socket;
	}

	private Session(InetAddress origin, InetAddress destination) {
		final long now = System.currentTimeMillis();
		this.remoteAddress = destination;
		this.localAddress = origin;
		// Creation time in milliseconds times 1000. It is used as both the session id and the
		// version in the o= line.
		this.sessionId = now * 1000;
	}

	/**
	 * Creates a session with no remote address, so setRemoteAddress must be called before
	 * getSessionDescription.
	 */
	public Session() {
		this(null,null);
		try {
			// On failure localAddress stays null, and the description falls back to 127.0.0.1.
			this.localAddress = InetAddress.getLocalHost();
		} catch (Exception e) {
			localAddress = null;
		}
	}

	/**
	 * Package-private, so only streaming-package code such as EncoderBuilder can replace the
	 * tracks.
	 */
	void setAudioTrack(Track track) {
		this.audioTrack = track;
	}

	void setVideoTrack(VideoStream track) {
		videoTrack = track;
	}

	public Track getAudioTrack() {
		return audioTrack;
	}

	public VideoStream getVideoTrack() {
		return videoTrack;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setLocalAddress(InetAddress localAddress) {
		this.localAddress = localAddress;
	}

	public void setRemoteAddress(InetAddress remoteAddress) throws IllegalStateException {
		this.remoteAddress = remoteAddress;
	}

	public void setTtl(int ttl) {
		this.ttl = ttl;
	}

	/**
	 * Throws if no remote address is set. The c= line carries the remote address, and each track's
	 * control URL uses the local address and the configured control port.
	 */
	public String getSessionDescription() throws IllegalStateException, IOException {
		if (remoteAddress==null) throw new IllegalStateException("setDestination() has not been called !");
		synchronized (lock) {
			String localHost = localAddress == null ? "127.0.0.1" : localAddress.getHostAddress();
			StringBuilder sessionDescription = new StringBuilder("");
			sessionDescription.append("v=0\r\n");
			sessionDescription.append("o=- ").append(sessionId).append(" ").append(sessionId).append(" IN IP4 ").append(localHost).append("\r\n");
			sessionDescription.append("s=Unnamed\r\n");
			sessionDescription.append("i=N/A\r\n");
			sessionDescription.append("c=IN IP4 ").append(remoteAddress.getHostAddress()).append("\r\n");

			sessionDescription.append("t=0 0\r\n");
			if (audioTrack!=null) {
				sessionDescription.append(audioTrack.getMediaDescription());
				sessionDescription.append("a=control:rtsp://").append(localHost).append(':').append(AppSettings.getControlPort()).append("/trackID=").append(0).append("\r\n");
			}
			if (videoTrack!=null) {
				sessionDescription.append(videoTrack.getMediaDescription());
				sessionDescription.append("a=control:rtsp://").append(localHost).append(':').append(AppSettings.getControlPort()).append("/trackID=").append(1).append("\r\n");
			}
			return sessionDescription.toString();
		}
	}

	public InetAddress getRemoteAddress() {
		return remoteAddress;
	}

	/**
	 * Any index other than 0 means the video track.
	 */
	public boolean hasTrack(int trackIndex) {
		boolean audio = trackIndex == 0;
		if (audio) return audioTrack != null;
		else return videoTrack != null;

	}

	public MediaStream getTrack(int trackIndex) {
		boolean audio = trackIndex == 0;
		if (audio) return audioTrack;
		else return videoTrack;
	}


	/**
	 * A track counts as streaming if it reports so or its packetizer still has an open transport.
	 * When audio is streaming, video is not checked, and any exception is reported as not
	 * streaming.
	 */
	public boolean isStreaming() {
		boolean audioStreaming = false;
		boolean videoStreaming = false;

        try {
            audioStreaming = audioTrack != null && (audioTrack.isStreaming() ||
					(audioTrack.getPacketizer() != null && audioTrack.getPacketizer().getTransport() != null
							&& !audioTrack.getPacketizer().getTransport().closed));

            if(audioStreaming || videoTrack == null) return audioStreaming;


            videoStreaming = videoTrack.isStreaming() ||  (videoTrack.getPacketizer() != null && videoTrack.getPacketizer().getTransport() != null
                    && !videoTrack.getPacketizer().getTransport().closed);

            return audioStreaming || videoStreaming;
        } catch (Exception err){
		   return false;
        }


	}

	/**
	 * A track that is already streaming is left alone. Otherwise it gets the TTL and remote
	 * address before start.
	 */
	private void startTrack(int trackIndex) throws RuntimeException, IllegalStateException, IOException {
		synchronized (lock) {

			boolean audio = trackIndex == 0;
			MediaStream track = (audio ? audioTrack : videoTrack);
			if (track != null && !track.isStreaming()) {
				track.setTimeToLive(ttl);
				track.setDestinationAddress(remoteAddress);
				track.start();
			}
		}
	}

	/**
	 * If starting audio throws, video is not started.
	 */
	public void start() throws RuntimeException, IllegalStateException, IOException {
		startTrack(0);
		startTrack(1);
	}

	/**
	 * Calls stop on any present track, whether or not it is streaming.
	 */
	private void stopTrack(int trackIndex) {
		synchronized (lock) {
			boolean audio = trackIndex == 0;
			MediaStream track = audio ? audioTrack : videoTrack;
			if (track != null) {
				track.stop();
			}
		}
	}

	public void stop() {
		stopTrack(0);
		stopTrack(1);
	}



}
