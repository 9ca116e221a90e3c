/*
 * Plain mutable holder for one notification's values: camera name, motion count, detail text, id
 * and time string, each read and written through its own getter and setter with no checks or
 * conversion. The id is a boxed Long, so it can be null, unlike the int motion count.
 */
package tr.com.obbetec.invidyobabycam.util;

public class NotificationDetail {

    private String cameraName;
    private int motionCount;
    private  String detail;
    private Long id;
    private String time;

    public String getCameraName() {
        return cameraName;
    }
    public void setCameraName(String cameraName) {
        this.cameraName = cameraName;
    }
    public int getMotionCount() {
        return motionCount;
    }
    public void setMotionCount(int motionCount) {
        this.motionCount = motionCount;
    }
    public String getDetail() {
        return detail;
    }
    public void setDetail(String detail) {
        this.detail = detail;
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
