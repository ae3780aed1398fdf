package io.crossroad.app.model.local;

/**
 * One invite as sent to the server: event uuid, receiver uuid and event title. related is a local
 * key the server echoes back, so each answer can be matched to the invite it confirms.
 */
public class InviteUpload {

    private String event;
    private String receiver;
    private String title;
    private String related;

    public void setEvent(String event) { this.event = event; }

    public void setReceiver(String receiver) { this.receiver = receiver; }

    public void setTitle(String title) { this.title = title; }

    /**
     * Kept as text, the form of the keys the answers are looked up by.
     */
    public String getRelated() { return related; }
    public void setRelated(int related) { this.related = "" + related; }
}
