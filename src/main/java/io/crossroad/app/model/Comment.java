package io.crossroad.app.model;

/**
 * A comment on a media. media_id is the media's local id; the server sends the author as owner,
 * which setUserData copies into the flat user fields the comments table keeps.
 */
public class Comment extends CRObject {

    private String text;
    private long media_id;
    private String event_id;
    private String user_id;
    private String username;
    private String image;
    private String updated_at;
    private User owner;

    public Comment() {
    }

    public Comment(String uuid, String text) {
        setUuid(uuid);
        this.text = text;
    }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }

    public long getMedia_id() { return media_id; }
    public void setMedia_id(long media_id) { this.media_id = media_id; }

    public String getEventId() { return event_id; }
    public void setEventId(String event_id) { this.event_id = event_id; }

    public String getUserId() { return user_id; }
    public void setUser_id(String user_id) { this.user_id = user_id; }

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }

    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }

    public String getUpdatedAt() { return updated_at; }
    public void setUpdatedAt(String updated_at) { this.updated_at = updated_at; }

    public User getOwner() { return owner; }

    /**
     * Fills user_id, username and image from the owner. Without an owner nothing changes.
     */
    public void setUserData() {
        if (owner != null) {
            this.user_id = owner.getUuid();
            this.username = owner.getFacebook_name();
            this.image = owner.getImageUrl();
        }
    }
}
