/*
 * Event model built on CRObject, which supplies the uuid and creation date. It holds the title,
 * short id, members, owner, cover and cover URL, medias, hash and a new-pictures flag, plus a
 * local URL that is not serialized. Static helpers create a time-based short id and sort events
 * newest first. cloneFrom copies another event's fields into this one, and equals(Event) compares
 * identity and display fields.
 */
package io.crossroad.app.model;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Event extends CRObject {

    /**
     * Type code 0; Media uses 1.
     */
    public final static transient int TYPE = 0;

    private String title;
    private String short_id;
    private List<User> members;
    private User owner;
    private String owner_id;
    private String updated_at;
    private String cover;
    private String cover_url;
    private List<Media> medias;
    private String hash;
    /**
     * Marked transient, so Java serialization and Gson by default skip it.
     */
    private transient String localUrl;
    private boolean hasNewPics;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getUpdatedAt() { return updated_at; }
    public void setUpdatedAt(String updated_at) { this.updated_at = updated_at; }

    public List<User> getMembers() { return members; }
    public void setMembers(List<User> members) { this.members = members; }

    public String getCover() { return cover; }
    public void setCover(String cover) { this.cover = cover; }

    public List<Media> getMedias() { return medias; }
    public void setMedias(List<Media> medias) { this.medias = medias; }

    public String getShortId() { return short_id; }
    public void setShortId(String id) {this.short_id = id;}

    /**
     * Generates a new short identifier for an event from the current time,
     * as a hexadecimal string left-padded with zeros.
     *
     * @return the id of the event
     */
    public static String getNewShortId(){
        String uuidShort = Long.toHexString(System.currentTimeMillis());
        // With 12 or more hex digits, only the first 11 are kept.
        if (uuidShort.length() >= 12)
            uuidShort = uuidShort.substring(0, 11);
        else {
            // The bound 12 - length is rechecked as the string grows, so only one zero is added to
            // 10 or 11 digits. For example, 1,000,000,000,000 ms is e8d4a51000 (10 digits) and
            // becomes 0e8d4a51000 (11 chars); an 11-digit value becomes 12 chars.
            for (int i = 0 ; i < 12 - uuidShort.length(); i++)
                uuidShort = "0" + uuidShort;
        }
        return uuidShort;
    }

    public String getHash() { return hash; }
    public void setHash(String hash) {
        this.hash = hash;
    }

    public boolean hasHash() {
        // True only for a non-null, non-empty hash.
        return this.hash != null && (!"".equals(this.hash));
    }

    /**
     * A cover counts if either cover or cover_url is non-empty.
     */
    public boolean hasCover() { return (this.cover != null && !"".equals(this.cover)) || hasCoverUrl(); }
    public boolean hasCoverUrl() { return this.cover_url != null && !"".equals(this.cover_url); }

    public String getLocalUrl() { return this.localUrl; }
    public void setLocalUrl(String url) {this.localUrl = url;}

    public String getCoverUrl() { return this.cover_url; }
    public void setCoverUrl(String url) {this.cover_url = url;}

    public boolean hasNewPics() { return this.hasNewPics; }
    public void setHasNewPics(boolean pics) {this.hasNewPics = pics;}

    public String getOwnerId() { return owner_id; }
    public void setOwnerId(String id) { this.owner_id = id; }
    public User getOwner() {
        return this.owner;
    }

    /**
     * Copies every declared field except the inherited ones such as the uuid. The owner and both
     * lists are assigned by reference, so the two events share the same instances.
     */
    public void cloneFrom(Event source) {
        this.owner = source.getOwner();
        this.owner_id = source.getOwnerId();
        this.title = source.getTitle();
        this.updated_at = source.getUpdatedAt();
        this.members = source.getMembers();
        this.cover = source.getCover();
        this.cover_url = source.getCoverUrl();
        this.medias = source.getMedias();
        this.short_id = source.getShortId();
        this.hash = source.getHash();
        this.hasNewPics = source.hasNewPics();
        this.localUrl = source.getLocalUrl();
    }

    /**
     * Overloads rather than overrides Object.equals, so collections that call equals(Object) do
     * not use it. Any null field compared here throws, which is caught and yields false.
     */
    public boolean equals(Event event){
        try {
            return event.getUuid().equals(getUuid())
                    && event.getTitle().equals(title)
                    && event.getCover().equals(cover)
                    && event.hasNewPics() == this.hasNewPics();
        } catch (Exception e){
            return false;
        }
    }

    /**
     * Sorts in place, newest creation date first.
     */
    public static void sort(List<Event> events) {
        Collections.sort(events, new Comparator<Event>() {
            @Override
            public int compare(Event lhs, Event rhs) {
                // Comparing rhs to lhs reverses the natural order, giving a descending sort.
                return rhs.getCreationCalendar().compareTo(lhs.getCreationCalendar());
            }
        });
    }
}
