/*
 * Creation payload for an event: title, creation date, cover and short id. The first constructor
 * creates a new time-based short id; the second copies all four values from an existing Event.
 */
package io.crossroad.app.model;

public class EventCreation {
    private String title;
    private String short_id;
    private String creation_at;
    private String cover;

    public EventCreation(String title, String creationDate, String cover) {
        this.title = title;
        this.creation_at = creationDate;
        this.cover = cover;
        this.short_id = Event.getNewShortId();
    }

    public EventCreation(Event event) {
        this.title = event.getTitle();
        this.creation_at = event.getCreatedAt();
        this.cover = event.getCover();
        this.short_id = event.getShortId();
    }
}
