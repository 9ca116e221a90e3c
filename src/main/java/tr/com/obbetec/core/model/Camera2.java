/*
 * Camera model built on Recording that adds connection and configuration flags. It always reports
 * type "s", and its equality extends Recording's with closed, notificationEnabled and online.
 */
package tr.com.obbetec.core.model;

public class Camera2 extends Recording {

	private boolean online;
	private boolean closed;
	private boolean notificationEnabled;
	private boolean setup;
	private String platform = "";
	private String status = "";

	public boolean isOnline() {
		return online;
	}

	/**
	 * True only when online and the own serial differs from the argument: own "A" with argument
	 * "B" gives true, with "A" gives false. When online, the own serial must be non-null for the
	 * equals call.
	 */
	public boolean isOnlineElsewhere(String serial) {
		if(!online || this.getSerial().equals(serial))
			return false;
		return true;
	}

	public void setOnline(boolean value) {
		online = value;
	}

	public void setNotificationEnabled(boolean notificationEnabled) {
		this.notificationEnabled = notificationEnabled;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public boolean isSetup() {
		return setup;
	}

	public void setSetup(boolean setup) {
		this.setup = setup;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

    @Override
    public String getType() {
        return "s";
    }

	/**
	 * Mixes three flags into Recording's hash with the Boolean.hashCode values (true 1231, false
	 * 1237); setup, platform and status affect neither this nor equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + (closed ? 1231 : 1237);
		result = prime * result + (notificationEnabled ? 1231 : 1237);
		result = prime * result + (!online ? 1237 : 1231);
		return result;
	}

	/**
	 * Recording.equals already rejects null and other classes, so the cast below only sees a
	 * Camera2.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		Camera2 other = (Camera2) obj;
		if (closed != other.closed)
			return false;
		if (notificationEnabled != other.notificationEnabled)
			return false;
		if (online != other.online)
			return false;
		return true;
	}
	
}
