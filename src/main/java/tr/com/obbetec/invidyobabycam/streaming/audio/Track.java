package tr.com.obbetec.invidyobabycam.streaming.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;

import tr.com.obbetec.core.util.Logger;
import tr.com.obbetec.core.util.VmsClient.EventType;
import tr.com.obbetec.invidyobabycam.EncodingActivity;
import tr.com.obbetec.invidyobabycam.streaming.MediaStream;
import tr.com.obbetec.invidyobabycam.util.AppSettings;

/**
 * Audio track base: records 20 ms chunks of mono PCM at the app's sample rate, hands each chunk
 * to the clip buffer, raises an audio peak alarm on loud chunks and lets the subclass encode it.
 */
public abstract class Track extends MediaStream {

	protected AudioTrackQuality audioQuality = new AudioTrackQuality(AppSettings.getAudioSampleRate(), AppSettings.getAudioBitrate());
	protected final int sampleRate = AppSettings.getAudioSampleRate();

	private AudioRecord audioRecord;
	private Thread captureThread;
	private volatile boolean capturing;
	private long lastAlarm;
	private long levelSum, levelSamples;

	public void setAudioQuality(AudioTrackQuality quality) {
		this.audioQuality = quality;
	}

	public AudioTrackQuality getAudioQuality() {
		return audioQuality;
	}

	@Override
	protected void startStream() throws IOException {
		openEncoder();
		int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2;
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			audioRecord.release();
			audioRecord = null;
			closeEncoder();
			throw new IOException("Audio recorder could not be initialised");
		}
		audioRecord.startRecording();
		capturing = true;
		captureThread = new Thread(new Runnable() {
			@Override
			public void run() {
				capture();
			}
		}, "AudioCapture");
		captureThread.start();
	}

	@Override
	protected void stopStream() {
		capturing = false;
		if (captureThread != null) {
			try {
				captureThread.join(1000);
			} catch (InterruptedException ignore) {
			}
			captureThread = null;
		}
		if (audioRecord != null) {
			audioRecord.stop();
			audioRecord.release();
			audioRecord = null;
		}
		closeEncoder();
	}

	private void capture() {
		int chunk = sampleRate / 50;
		long samples = 0;
		while (capturing) {
			// A new array per chunk: the clip buffer keeps the array it is given.
			short[] pcm = new short[chunk];
			int read = audioRecord.read(pcm, 0, chunk);
			if (read < 0) {
				Logger.logError("Audio", "Audio read failed: " + read);
				break;
			}
			if (read == 0) continue;
			long now = System.currentTimeMillis();
			EncodingActivity.sendAudio(pcm, now, read);
			detectPeak(pcm, read, now);
			encode(pcm, read, samples * 1000000L / sampleRate);
			samples += read;
		}
	}

	/**
	 * A chunk whose loudest sample reaches the drop rate of full scale for the audio sensitivity
	 * is a peak; peaks closer than the timeout of that sensitivity raise no new alarm.
	 */
	private void detectPeak(short[] pcm, int length, long now) {
		if (!EncodingActivity.audioEnabled) return;
		int peak = 0;
		long sum = 0;
		for (int i = 0; i < length; i++) {
			peak = Math.max(peak, Math.abs(pcm[i]));
			sum += Math.abs(pcm[i]);
		}
		// Levels since the last hello, which zeroes them: the loudest sample and the mean one.
		if (EncodingActivity.audioPeakLevel == 0) levelSum = levelSamples = 0;
		levelSum += sum;
		levelSamples += length;
		EncodingActivity.audioPeakLevel = Math.max(EncodingActivity.audioPeakLevel, peak);
		EncodingActivity.audioMeanLevel = levelSum / levelSamples;
		AppSettings.Sensitivity sensitivity = EncodingActivity.audioSensitivity;
		if (peak / 32768.0 >= AppSettings.getDropRateByLevel().get(sensitivity)
				&& now - lastAlarm >= AppSettings.getTimeoutByLevel().get(sensitivity)) {
			lastAlarm = now;
			Logger.logInfo("Audio", "Audio peak " + peak);
			EncodingActivity.sendAlarm(now, EventType.AUDIO_PEAK);
		}
	}

	protected abstract void openEncoder() throws IOException;

	/**
	 * Encodes one chunk and sends it through the packetizer; timeUs is the media time of its first
	 * sample.
	 */
	protected abstract void encode(short[] pcm, int length, long timeUs);

	protected abstract void closeEncoder();
}
