package io.crossroad.app.utils;

import io.crossroad.app.model.Event;

/**
 * Server urls built from an object's uuid.
 */
public class Constants {

    private static final String API_URL = "https://api.eventshare.example/";

    /**
     * A PUT here toggles the user's like on the photo.
     */
    public static String getLikesUrl(String photoUuid) {
        return API_URL + "photo/" + photoUuid + "/likes";
    }

    public static String getCommentsPostUrl(String photoUuid) {
        return API_URL + "photo/" + photoUuid + "/comments";
    }

    /**
     * The event's revisions after the last one applied, whose hash the event keeps.
     */
    public static String getTimelineSinceUrl(Event event) {
        return API_URL + "timeline/" + event.getUuid() + "/since/" + event.getHash();
    }
}
