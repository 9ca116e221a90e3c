package tr.com.obbetec.invidyobabycam.streaming;

import java.io.IOException;
import java.net.InetAddress;

import tr.com.obbetec.invidyobabycam.streaming.rtp.Packetizer;

/**
 * One track of a {@link Session}. A subclass captures and encodes its media in startStream and
 * hands each access unit to its packetizer, whose transport writes RTP interleaved on the RTSP
 * connection the server attached at SETUP.
 */
public abstract class MediaStream {

	protected Packetizer packetizer;
	/**
	 * The flag is volatile because isStreaming reads it without the lock.
	 */
	protected volatile boolean streaming;

	public boolean isStreaming() {
		return streaming;
	}

	/**
	 * No track keeps the TTL, destination or streaming mode: RTP goes interleaved on the RTSP
	 * connection the server attached at SETUP.
	 */
	public void setTimeToLive(int ttl) throws IOException {
	}

	public void setDestinationAddress(InetAddress destination) {
	}

	public void setStreamingMode(int mode) {
	}

	public Packetizer getPacketizer() {
		return packetizer;
	}

	public synchronized void start() throws IllegalStateException, IOException {
		// A second start does nothing. The flag is set only after startStream returns, so a
		// throwing startStream leaves it false and start can be retried.
		if (streaming) return;
		startStream();
		streaming = true;
	}

	/**
	 * Stops capture first, then shuts the transport, so Session.isStreaming turns false only once
	 * nothing more is written.
	 */
	public synchronized void stop() {
		if (streaming) {
			streaming = false;
			stopStream();
		}
		// The transport is closed even when streaming never began, so a SETUP without PLAY is
		// closed too.
		if (packetizer != null) {
			packetizer.getTransport().close();
		}
	}

	/**
	 * The m= section of this track, each line ending in CRLF; the session appends a=control.
	 */
	public abstract String getMediaDescription() throws IOException;

	protected abstract void startStream() throws IOException;

	protected abstract void stopStream();
}
