/*
 * Holder for a time-range query: begin and end timestamps and texts, a granularity, a snapshot
 * URI, and label and value lists. Callers fill the lists through their getters; the scalar fields
 * can only be set in this class.
 */
package tr.com.obbetec.core.model;

import java.util.ArrayList;
import java.util.List;

public class TimeRangeQuery {

    private Long beginTime, endTime;

    private String beginText, endText;

    /**
     * Both lists start empty; the capacity of 10 only presizes the backing array.
     */
    private List<String> labels = new ArrayList<String>(10);
    private List<Integer> values = new ArrayList<Integer>(10);

    private Integer granularity;
    private String snapshotUri;

    public void setBeginTime(Long timestampBegin) {
        beginTime = timestampBegin;
    }

    public void setEndTime(Long timestampEnd) {
        endTime = timestampEnd;
    }

    public List<String> getLabels() {
        return labels;
    }

    public List<Integer> getValues() {
        return values;
    }

    public void setGranularity(Integer granularity) {
        this.granularity = granularity;
    }

    public void setSnapshotUri(String snapshotURI) {
        this.snapshotUri = snapshotURI;
    }

    public void setBeginText(String string) {
        beginText = string;
    }

    public void setEndText(String string) {
        endText = string;
    }
}
