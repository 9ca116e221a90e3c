/*
 * Push-notification subscription record: a PushType channel, name, enabled and removable flags,
 * and app, notification-type and device details. Fields are package-visible, so code in the same
 * package can read them without accessors.
 */
package tr.com.obbetec.core.model;

public class PushSubscription {

    public static enum PushType {EMAIL, ANDROID, IOS}

    ;

    /**
     * type, name, enabled and removable start null, so getEnabled returns null until setEnabled
     * runs, and unboxing it before then throws.
     */
    PushType type;
    String name;
    Boolean enabled;
    Boolean removable;

    /**
     * The remaining fields start at non-null defaults: id 0, empty strings and deviceSet false.
     */
    Long subscriptionId = 0L;
    String appId = "";
    String appName = "";
    String notificationTypes = "";
    Boolean deviceSet = false;

    public Long getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(Long id) {
        subscriptionId = id;
    }

    public PushType getType() {
        return type;
    }

    public void setType(PushType type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAppId(String id) {
        appId = id;
    }

    public void setAppName(String name) {
        appName = name;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean value) {
        enabled = value;
    }

    public String getNotificationTypes() {
        return notificationTypes;
    }

    public void setNotificationTypes(String value) {
        notificationTypes = value;
    }

    public void setRemovable(Boolean value) {
        removable = value;
    }

    public Boolean getDeviceSet() {
        return deviceSet;
    }

    public void setDeviceSet(Boolean device) {
        deviceSet = device;
    }
}
