/*
 * Serializable base item holding a record id, a title and a snapshot URI; getName, setName and
 * toString all use the title field, so toString is null until a name is set.
 */
package tr.com.obbetec.core.model;

import java.io.Serializable;

public class MediaItem implements Serializable {
	
	private long recordId;
    private String title;
	private String snapshotUri;

	@Override
	public String toString() {
		return title;
	}

	public long getId() {
		return recordId;
	}

	public void setRecordId(long id) {
		this.recordId = id;
	}

	public String getName() {
		return title;
	}

	public void setName(String name) {
		this.title = name;
	}

	public String getSnapshotUri() {
		return snapshotUri;
	}

	public void setSnapshotUri(String snapshotURI) {
		this.snapshotUri = snapshotURI;
	}
}
