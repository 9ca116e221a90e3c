package tr.com.obbetec.invidyobabycam.streaming.audio;

import tr.com.obbetec.invidyobabycam.streaming.Session;
import tr.com.obbetec.invidyobabycam.streaming.rtp.Packetizer;
import tr.com.obbetec.invidyobabycam.util.AlawEncoder;

/**
 * Low power audio track: G.711 A-law at 8 kHz (static RTP payload type 8), no codec needed.
 */
public class AlternateAudioStream extends Track {

	private static final int RATE = 8000;

	public AlternateAudioStream(Session session) {
		packetizer = new Packetizer(8, RATE);
	}

	@Override
	public String getMediaDescription() {
		return "m=audio 0 RTP/AVP 8\r\n" + "a=rtpmap:8 PCMA/" + RATE + "\r\n";
	}

	@Override
	protected void openEncoder() {
	}

	@Override
	protected void encode(short[] pcm, int length, long timeUs) {
		// Higher capture rates are brought down to 8 kHz by averaging each group of samples.
		int step = Math.max(1, sampleRate / RATE);
		int count = length / step;
		byte[] data = new byte[count * 2];
		for (int i = 0; i < count; i++) {
			int sum = 0;
			for (int j = 0; j < step; j++) {
				sum += pcm[i * step + j];
			}
			AlawEncoder.writeShort((short) (sum / step), data, i * 2, false);
		}
		AlawEncoder.encodeToAlaw(data, 0, count, false);
		packetizer.send(data, 0, count, timeUs, false);
	}

	@Override
	protected void closeEncoder() {
	}
}
