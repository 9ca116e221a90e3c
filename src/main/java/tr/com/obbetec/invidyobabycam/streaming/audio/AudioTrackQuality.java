package tr.com.obbetec.invidyobabycam.streaming.audio;

/**
 * Audio quality of a track: sampling rate in Hz and bit rate in bit/s; 0 means not set.
 */
public class AudioTrackQuality {

	public int samplingRate = 0;
	public int bitRate = 0;

	public AudioTrackQuality() {
	}

	public AudioTrackQuality(int samplingRate, int bitRate) {
		this.samplingRate = samplingRate;
		this.bitRate = bitRate;
	}

	/**
	 * Fills the unset fields of quality from with and returns quality.
	 */
	public static AudioTrackQuality merge(AudioTrackQuality quality, AudioTrackQuality with) {
		if (quality.samplingRate == 0) quality.samplingRate = with.samplingRate;
		if (quality.bitRate == 0) quality.bitRate = with.bitRate;
		return quality;
	}
}
