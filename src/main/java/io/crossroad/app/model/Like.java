/*
 * Pairs a user id with a media id, with a getter and a setter for each.
 */
package io.crossroad.app.model;

public class Like {

    private String user_id;
    private String media_id;

    public String getMediaId() { return media_id; }
    public void setMediaId(String mediaId) { this.media_id = mediaId; }

    public String getUserId() { return user_id; }
    public void setUserId(String userId) { this.user_id = userId; }

}
