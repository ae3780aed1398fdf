package io.crossroad.app.model;

/**
 * An invitation to an event. owner is the local user the row belongs to, receiver the invited
 * user, event the event's local id and event_id its server uuid. Status: 1 waiting, 2 accepted,
 * 3 declined.
 */
public class Invite extends CRObject {

    private String owner;
    private String receiver;
    private long event;
    private String event_id;
    private int status;
    private String sender_id;
    private String title;

    public String getOwner() { return owner; }
    public void setOwner(String owner) { this.owner = owner; }

    public String getReceiver() { return receiver; }
    public void setReceiver(String receiver) { this.receiver = receiver; }

    public long getEvent() { return event; }
    public void setEvent(long event) { this.event = event; }

    public String getEventId() { return event_id; }
    public void setEventId(String event_id) { this.event_id = event_id; }

    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }

    public String getSender_id() { return sender_id; }
    public void setSender_id(String sender_id) { this.sender_id = sender_id; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
}
