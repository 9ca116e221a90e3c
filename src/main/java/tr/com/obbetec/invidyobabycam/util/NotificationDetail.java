package tr.com.obbetec.invidyobabycam.util;

/**
 * Plain holder with no validation: id is a boxed Long that may be null, and time is kept as the
 * string given.
 */
public class NotificationDetail {

    private String cameraName;
    private int count;
    private  String message;
    private Long id;
    private String time;

    public String getCameraName() {
        return cameraName;
    }
    public void setCameraName(String cameraName) {
        this.cameraName = cameraName;
    }
    public int getMotionCount() {
        return count;
    }
    public void setMotionCount(int count) {
        this.count = count;
    }
    public String getDetail() {
        return message;
    }
    public void setDetail(String msg) {
        this.message = msg;
    }
    public Long getId() {
        return id;
    }
    public void setId(Long id) {
        this.id = id;
    }
    public String getTime() {
        return time;
    }
    public void setTime(String time) {
        this.time = time;
    }
}
