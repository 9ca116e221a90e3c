package tr.com.obbetec.invidyobabycam.streaming.rtp;

/**
 * Turns encoded media into RTP payloads for one track. The base sends each buffer as one packet;
 * a subclass splits or prefixes payloads as its format needs.
 */
public class Packetizer {

	protected final RtpTransport transport;
	protected final int clockRate;

	public Packetizer(int payloadType, int clockRate) {
		this.clockRate = clockRate;
		this.transport = new RtpTransport(payloadType);
	}

	public RtpTransport getTransport() {
		return transport;
	}

	/**
	 * Sends one RTP packet; timeUs is the media time in microseconds, turned into RTP clock ticks.
	 */
	public void send(byte[] payload, int offset, int length, long timeUs, boolean marker) {
		transport.send(payload, offset, length, timeUs * clockRate / 1000000L, marker);
	}
}
