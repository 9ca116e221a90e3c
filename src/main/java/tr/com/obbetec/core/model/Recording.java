/*
 * Media item describing one camera stream or recording: time span, playback and audio URIs, camera
 * serial and model, device settings, detection toggles and event types. Most members are plain
 * accessors. setAudioUri derives its value, and getModel and getFlashMode read fields stored under
 * other names. hashCode and equals use the same twenty fields, so an instance used as a hash key
 * must not have those fields changed while stored.
 */
package tr.com.obbetec.core.model;

import java.util.ArrayList;
import java.util.List;

import tr.com.obbetec.core.util.VmsClient;

public class Recording extends MediaItem {
	private long startTime;
	private long endTime;
	private long seekPosition;
	private long lastEventTime;

	private String playlistUri;
	private String audioUri;
	private String type;
	private String recordTimeText;

	private String serial;

	/**
	 * getEvents returns this list itself, so callers add or clear event types in place; it starts
	 * empty, and its contents take part in equals and hashCode.
	 */
	private List<VmsClient.EventType> events = new ArrayList<VmsClient.EventType>(1);
	private String cameraModel = "";

	/**
	 * Numeric settings default to 0 and the detection toggles to enabled; reserved and extraFlags
	 * have no setter here, so they compare at their defaults.
	 */
	private int videoQuality = 0;
	private int nightVision = 0;
	private int flipMode = 0;
	private int extraFlags = 0;
	private int motionSensitivity = 0;
	private int audioSensitivity = 0;

	private boolean notReadyToPlay = false;
	private boolean reserved = false;
	private boolean motionEnabled = true;
	private boolean audioEnabled = true;
	private boolean faceEnabled = true;

	private boolean faceDetected = false;
	private boolean flashOn = false;
	private String personName = "";

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

	/**
	 * Always true in this class.
	 */
	public boolean isAvailable() {
		return true;
	}

	public boolean hasFaceDetection() {
		return faceDetected;
	}

	public void setFaceDetected(boolean hasFace) {
		this.faceDetected = hasFace;
	}

	public boolean hasFlash() {
		return flashOn;
	}
	public void setFlashOn(boolean hasFlash) {
		this.flashOn =hasFlash;
	}

	public List<VmsClient.EventType> getEvents() {
		return events;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public void setRecordTimeText(String recordTimeText) {
		this.recordTimeText = recordTimeText;
	}

	public String getPlaylistUri() {
		return playlistUri;
	}

	public void setPlaylistUri(String uri) {
		this.playlistUri = uri;
	}


	public String getAudioUri() {
		return audioUri;
	}

	/**
	 * Removes every occurrence of "/playlist.m3u8", so "a/b/playlist.m3u8" is stored as "a/b"; a
	 * null argument throws NullPointerException.
	 */
	public void setAudioUri(String outgoingAudioUri) {
		this.audioUri = outgoingAudioUri.replace("/playlist.m3u8", "");
	}


	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * seekPosition has no getter here, but it still takes part in equals and hashCode.
	 */
	public void setSeekPosition(long seekto) {
		this.seekPosition = seekto;
	}

	public String getModel() {
		return cameraModel;
	}

	public void setCameraModel(String cameraModel) {
		this.cameraModel = cameraModel;
	}

	public int getVideoQuality() {
		return videoQuality;
	}

	public void setVideoQuality(int videoQuality) {
		this.videoQuality = videoQuality;
	}

	/**
	 * The flash mode is kept in the nightVision field, which equals and hashCode include under
	 * that name.
	 */
	public int getFlashMode() {
		return nightVision;
	}

	public void setFlashMode(int nightVision) {
		this.nightVision = nightVision;
	}

	public void setFlipMode(int flipMode) {
		this.flipMode = flipMode;
	}

	public boolean isNotReadyToPlay() {
		return notReadyToPlay;
	}

	public void setNotReadyToPlay(boolean notReadyToPlay) {
		this.notReadyToPlay = notReadyToPlay;
	}

	public int getMotionSensitivity() {
		return motionSensitivity;
	}

	public void setMotionSensitivity(int motionSensitivity) {
		this.motionSensitivity = motionSensitivity;
	}

	public int getAudioSensitivity() {
		return audioSensitivity;
	}

	public void setAudioSensitivity(int audioSensitivity) {
		this.audioSensitivity = audioSensitivity;
	}


	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public boolean isMotionEnabled() {
		return motionEnabled;
	}

	public void setMotionEnabled(boolean motionEnabled) {
		this.motionEnabled = motionEnabled;
	}

	public boolean isAudioEnabled() {
		return audioEnabled;
	}

	public void setAudioEnabled(boolean audioEnabled) {
		this.audioEnabled = audioEnabled;
	}

	public boolean isFaceEnabled() {
		return faceEnabled;
	}

	public void setFaceEnabled(boolean faceEnabled) {
		this.faceEnabled = faceEnabled;
	}

	public long getLastEventTime() {
		return lastEventTime;
	}

	public void setLastEventTime(long lastEventTime) {
		this.lastEventTime = lastEventTime;
	}

	/**
	 * Starts from 1, not super.hashCode(), so MediaItem's fields never affect it. Longs fold as
	 * (int)(v ^ (v >>> 32)): an endTime of 4294967301 (2^32 + 5) gives 1 ^ 5 = 4.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((cameraModel == null) ? 0 : cameraModel.hashCode());
		result = prime * result + (int) (endTime ^ (endTime >>> 32));
		result = prime * result + ((events == null) ? 0 : events.hashCode());
		result = prime * result + flipMode;
		result = prime * result + motionSensitivity;
		result = prime * result + nightVision;
		result = prime * result + (notReadyToPlay ? 1231 : 1237);
		result = prime * result + ((audioUri == null) ? 0 : audioUri.hashCode());
		result = prime * result + ((recordTimeText == null) ? 0 : recordTimeText.hashCode());
		result = prime * result + (int) (seekPosition ^ (seekPosition >>> 32));
		result = prime * result + ((serial == null) ? 0 : serial.hashCode());
		result = prime * result + (reserved ? 1231 : 1237);
		result = prime * result + (int) (startTime ^ (startTime >>> 32));
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((playlistUri != null) ? playlistUri.hashCode() : 0);
		result = prime * result + videoQuality;
		result = prime * result + extraFlags;
		result = prime * result + (motionEnabled ?  1231 : 1237);
		result = prime * result + (audioEnabled ?  1231 : 1237);
		// The inverted test keeps the usual mapping: true gives 1231.
		result = prime * result + (!faceEnabled ?  1237 : 1231);
		return result;
	}

	/**
	 * Compares exactly the fields hashCode uses, so recordings that differ only in personName,
	 * faceDetected, flashOn, lastEventTime, audioSensitivity or MediaItem fields are equal.
	 * Because classes must match exactly, a Recording never equals a subclass instance.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Recording other = (Recording) obj;
		if (cameraModel == null) {
			if (other.cameraModel != null)
				return false;
		} else if (!cameraModel.equals(other.cameraModel))
			return false;
		if (endTime != other.endTime)
			return false;
		if (events == null) {
			if (other.events != null)
				return false;
		} else if (!events.equals(other.events))
			return false;
		if (flipMode != other.flipMode)
			return false;
		if (motionSensitivity != other.motionSensitivity)
			return false;
		if (nightVision != other.nightVision)
			return false;
		if (notReadyToPlay != other.notReadyToPlay)
			return false;
		if (audioUri == null) {
			if (other.audioUri != null)
				return false;
		} else if (!audioUri.equals(other.audioUri))
			return false;
		if (recordTimeText == null) {
			if (other.recordTimeText != null)
				return false;
		} else if (!recordTimeText.equals(other.recordTimeText))
			return false;
		if (seekPosition != other.seekPosition)
			return false;
		if (serial == null) {
			if (other.serial != null)
				return false;
		} else if (!serial.equals(other.serial))
			return false;
		if (reserved != other.reserved)
			return false;
		if (startTime != other.startTime)
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		if (playlistUri == null) {
			if (other.playlistUri != null)
				return false;
		} else if (!playlistUri.equals(other.playlistUri))
			return false;
		if (videoQuality != other.videoQuality)
			return false;
		if (extraFlags != other.extraFlags)
			return false;
		if (motionEnabled != other.motionEnabled)
			return false;
		if (audioEnabled != other.audioEnabled)
			return false;
		if (faceEnabled != other.faceEnabled)
			return false;
		return true;
	}
}
