package tr.com.obbetec.invidyobabycam.streaming.rtp;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

import tr.com.obbetec.core.util.Logger;

/**
 * Writes RTP packets, and an RTCP sender report every few seconds, interleaved on an RTSP
 * connection: '$', channel, 2-byte length, packet. The output stream is also the lock the RTSP
 * server takes for its replies, so frames never mix.
 */
public class RtpTransport {

	private static final int REPORT_INTERVAL_MS = 5000;

	// True while no output is attached: before SETUP, once stopped, or after a failed write.
	public volatile boolean closed = true;

	private final int payloadType;
	private final int ssrc;
	private int sequence;
	private volatile OutputStream output;
	private int rtpChannel;
	private int rtcpChannel;
	private long packetCount;
	private long octetCount;
	private long lastReport;

	public RtpTransport(int payloadType) {
		this.payloadType = payloadType;
		Random random = new Random();
		this.ssrc = random.nextInt();
		this.sequence = random.nextInt(65536);
	}

	public int getSsrc() {
		return ssrc;
	}

	/**
	 * Attaches the RTSP connection's output and the interleaved channels given at SETUP.
	 */
	public synchronized void open(OutputStream output, int rtpChannel, int rtcpChannel) {
		this.output = output;
		this.rtpChannel = rtpChannel;
		this.rtcpChannel = rtcpChannel;
		packetCount = 0;
		octetCount = 0;
		lastReport = 0;
		closed = false;
	}

	/**
	 * Detaches the output; the connection itself belongs to the RTSP server. Not synchronized, so
	 * it does not wait for a write blocked on a dead connection.
	 */
	public void close() {
		output = null;
		closed = true;
	}

	public synchronized void send(byte[] payload, int offset, int length, long rtpTimestamp, boolean marker) {
		OutputStream out = output;
		if (out == null) return;
		byte[] packet = new byte[12 + length];
		packet[0] = (byte) 0x80;
		packet[1] = (byte) ((marker ? 0x80 : 0) | (payloadType & 0x7F));
		writeInt16(packet, 2, sequence);
		writeInt32(packet, 4, rtpTimestamp);
		writeInt32(packet, 8, ssrc);
		System.arraycopy(payload, offset, packet, 12, length);
		sequence = (sequence + 1) & 0xFFFF;
		try {
			write(out, rtpChannel, packet);
			packetCount++;
			octetCount += length;
			long now = System.currentTimeMillis();
			if (now - lastReport >= REPORT_INTERVAL_MS) {
				lastReport = now;
				write(out, rtcpChannel, senderReport(now, rtpTimestamp));
			}
		} catch (IOException e) {
			Logger.logError("RTP", "Interleaved write failed: " + e.getMessage());
			close();
		}
	}

	private static void write(OutputStream out, int channel, byte[] packet) throws IOException {
		byte[] frame = new byte[4 + packet.length];
		frame[0] = '$';
		frame[1] = (byte) channel;
		writeInt16(frame, 2, packet.length);
		System.arraycopy(packet, 0, frame, 4, packet.length);
		synchronized (out) {
			out.write(frame);
			out.flush();
		}
	}

	// RTCP sender report (RFC 3550 6.4.1) without report blocks.
	private byte[] senderReport(long now, long rtpTimestamp) {
		byte[] report = new byte[28];
		report[0] = (byte) 0x80;
		report[1] = (byte) 200;
		writeInt16(report, 2, 6);
		writeInt32(report, 4, ssrc);
		long seconds = now / 1000 + 2208988800L;
		long fraction = ((now % 1000) << 32) / 1000;
		writeInt32(report, 8, seconds);
		writeInt32(report, 12, fraction);
		writeInt32(report, 16, rtpTimestamp);
		writeInt32(report, 20, packetCount);
		writeInt32(report, 24, octetCount);
		return report;
	}

	private static void writeInt16(byte[] buffer, int offset, int value) {
		buffer[offset] = (byte) (value >> 8);
		buffer[offset + 1] = (byte) value;
	}

	private static void writeInt32(byte[] buffer, int offset, long value) {
		buffer[offset] = (byte) (value >> 24);
		buffer[offset + 1] = (byte) (value >> 16);
		buffer[offset + 2] = (byte) (value >> 8);
		buffer[offset + 3] = (byte) value;
	}
}
