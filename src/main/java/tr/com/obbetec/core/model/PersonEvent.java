/*
 * Recording that adds a person id and an event id, both boxed and null until set, plus a hidden
 * flag; equality stays Recording's, which ignores all three.
 */
package tr.com.obbetec.core.model;

public class PersonEvent extends Recording {
    private Long personId;
    private Long eventId;
    private boolean hidden;
    public Long getPersonId() {
        return personId;
    }
    public void setPersonId(Long personId) {
        this.personId = personId;
    }
    public Long getEventId() {
        return eventId;
    }
    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }
    public boolean isHidden() {
        return hidden;
    }
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
