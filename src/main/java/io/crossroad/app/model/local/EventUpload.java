package io.crossroad.app.model.local;

import io.crossroad.app.model.Event;

/**
 * The editable fields of an event, as sent to update it on the server.
 */
public class EventUpload {

    private String title;
    private String cover;

    public EventUpload(Event event) {
        this.title = event.getTitle();
        this.cover = event.getCover();
    }
}
