/*
 * Encodes mono 16-bit PCM into AAC-LC with a MediaCodec and sends each encoded frame as one RTP
 * packet through the packetizer. openEncoder must run before encode, and closeEncoder releases the
 * codec. getMediaDescription builds the SDP, whose config value tells clients how to decode.
 */
package tr.com.obbetec.invidyobabycam.streaming.audio;

import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

import tr.com.obbetec.core.util.Logger;
import tr.com.obbetec.invidyobabycam.streaming.Session;
import tr.com.obbetec.invidyobabycam.streaming.rtp.Packetizer;

/**
 * AAC-LC audio track encoded with MediaCodec and sent as RTP MPEG4-GENERIC, AAC-hbr mode: each
 * packet holds one access unit behind a 16-bit AU-headers-length and a 13-bit size, 3-bit index
 * AU header.
 */
public class AacAudioStream extends Track {

	private static final String MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
	/**
	 * Dynamic RTP payload type, used alike in the packetizer, rtpmap and fmtp lines.
	 */
	private static final int PAYLOAD_TYPE = 97;
	/**
	 * Ordered as the AAC sampling-frequency index table, so a rate's position is its index.
	 */
	private static final int[] SAMPLING_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

	private MediaCodec encoder;
	private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

	public AacAudioStream(Session session) {
		// The RTP clock runs at the audio sample rate, as MPEG4-GENERIC expects.
		packetizer = new Packetizer(PAYLOAD_TYPE, sampleRate);
	}

	/**
	 * The AAC track keeps nothing in the preferences.
	 */
	public void setPreferences(SharedPreferences preferences) {
	}

	/**
	 * True when the device has an AAC encoder.
	 */
	public static boolean isSupported() {
		for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
			if (!codec.isEncoder()) continue;
			for (String type : codec.getSupportedTypes()) {
				if (type.equalsIgnoreCase(MIME)) return true;
			}
		}
		return false;
	}

	/**
	 * True when the recorder takes 16 kHz mono PCM. Runs while AppSettings loads, so it needs no
	 * Context and answers false on any failure.
	 */
	public static boolean isHighSampleRateSupported() {
		try {
			return AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public String getMediaDescription() {
		// AudioSpecificConfig: object type 2 (AAC LC), sampling frequency index, 1 channel.
		int index = 0;
		while (index < SAMPLING_RATES.length - 1 && SAMPLING_RATES[index] != sampleRate) index++;
		// Bits: 5 for object type, 4 for frequency index, 4 for channels and 3 zero. At 16000 Hz
		// the index is 8, giving 0x1000 | 0x400 | 0x8 = 1408. A rate missing from the table stops
		// at the last index, 12.
		int config = (2 << 11) | (index << 7) | (1 << 3);
		return "m=audio 0 RTP/AVP " + PAYLOAD_TYPE + "\r\n"
				+ "a=rtpmap:" + PAYLOAD_TYPE + " MPEG4-GENERIC/" + sampleRate + "\r\n"
				+ "a=fmtp:" + PAYLOAD_TYPE + " streamtype=5; profile-level-id=15; mode=AAC-hbr; config="
				+ String.format("%04x", config) + "; SizeLength=13; IndexLength=3; IndexDeltaLength=3;\r\n";
	}

	@Override
	protected void openEncoder() throws IOException {
		MediaFormat format = MediaFormat.createAudioFormat(MIME, sampleRate, 1);
		format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		format.setInteger(MediaFormat.KEY_BIT_RATE, audioQuality.bitRate);
		// Room for 20 ms of 16-bit mono samples; for example, 16000 / 50 * 2 = 640 bytes.
		format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, sampleRate / 50 * 2);
		encoder = MediaCodec.createEncoderByType(MIME);
		encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		encoder.start();
	}

	@Override
	protected void encode(short[] pcm, int length, long timeUs) {
		try {
			// Waits up to 10 ms for an input buffer. If none frees up, this PCM block is dropped,
			// but pending output is still drained below.
			int inputIndex = encoder.dequeueInputBuffer(10000);
			if (inputIndex >= 0) {
				ByteBuffer input = encoder.getInputBuffer(inputIndex);
				input.clear();
				// Writes each sample low byte first, the little-endian order of PCM 16-bit input.
				for (int i = 0; i < length; i++) {
					input.put((byte) pcm[i]);
					input.put((byte) (pcm[i] >> 8));
				}
				encoder.queueInputBuffer(inputIndex, 0, length * 2, timeUs, 0);
			}
			int outputIndex;
			// Drains every ready output buffer without waiting; negative status codes such as a
			// format change are skipped.
			while ((outputIndex = encoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
				if (outputIndex < 0) continue;
				// Codec-config output is not sent, because the SDP config already carries it.
				if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
					ByteBuffer output = encoder.getOutputBuffer(outputIndex);
					output.position(info.offset);
					// AU header section: AU-headers-length = 16 bits, then the size shifted left 3
					// with index 0. A 371-byte frame gives 00 10 0B 98, and sizes up to 8191 fit
					// the 13 bits.
					byte[] data = new byte[4 + info.size];
					data[0] = 0;
					data[1] = 16;
					data[2] = (byte) (info.size >> 5);
					data[3] = (byte) (info.size << 3);
					output.get(data, 4, info.size);
					packetizer.send(data, 0, data.length, info.presentationTimeUs, true);
				}
				// Every dequeued buffer goes back to the codec, the skipped config ones too, so
				// output buffers are not held.
				encoder.releaseOutputBuffer(outputIndex, false);
			}
		} catch (IllegalStateException e) {
			Logger.logError("Audio", "AAC encoder failed: " + e.getMessage());
		}
	}

	@Override
	protected void closeEncoder() {
		// The null check lets closeEncoder run more than once, and clearing the field lets
		// openEncoder create a new codec.
		if (encoder != null) {
			encoder.stop();
			encoder.release();
			encoder = null;
		}
	}
}
