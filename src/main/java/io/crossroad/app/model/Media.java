/*
 * Media item model built on CRObject and made Serializable: hash, type, remote url, local
 * filename, owner and owner id. getFinalUri prefers the local filename over the url, and
 * fileExists looks for that filename under external storage. Static helpers collect ids into a set
 * and sort newest first, and getCreatedAtUX formats the creation time for display.
 */
package io.crossroad.app.model;

import android.os.Environment;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class Media extends CRObject implements Serializable {

    /**
     * Type code 1; Event uses 0.
     */
    public static final int TYPE = 1;

    private String hash;
    private int type;
    private String url;
    /**
     * Transient, so Java serialization and Gson by default skip it; only url survives.
     */
    private transient String filename;
    private User owner;
    private String owner_id;

    public String getHash() { return this.hash; }
    public void setHash(String hash) { this.hash = hash; }

    public User getOwner() {
        return this.owner;
    }
    public void setOwner(User owner) { this.owner= owner; }

    @Override
    public int getType() { return this.type; }
    @Override
    public void setType(int type) { this.type = type; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public String getFilename() { return filename; }
    public void setFilename(String filename) { this.filename = filename; }

    public boolean fileExists() {
        // The filename is resolved relative to the external storage root.
        return new File(Environment.getExternalStorageDirectory(), filename).exists();
    }
    
    public boolean hasUri() {
        // True when either the filename or the url is non-empty.
        return (this.filename != null && !"".equals(this.filename)) || (this.url != null && !"".equals(this.url));
    }

    public String getFinalUri() {
        // The filename wins when non-empty; with filename "" and url "u", the result is "u".
        return (this.filename != null && !"".equals(this.filename)) ? this.filename : this.url;
    }

    public String getOwnerId() { return owner_id; }
    public void setOwnerId(String id) { this.owner_id = id; }
    public boolean isOwner(User user) { return user != null && owner_id != null && owner_id.equals(user.getUuid()); }

    @Override
    public String getCreatedAtUX() {
        String dateString = "";
        try {
            Calendar cal = getCreationCalendar();
            // Setting the zone changes how fields are read but not the instant, so the formatted
            // time is unaffected.
            cal.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Day, full month name in the default locale, year, then 24-hour time.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy - HH:mm");
            // The output is shown in the device's default time zone.
            dateFormat.setTimeZone(TimeZone.getDefault());
            dateString = dateFormat.format(cal.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dateString;
    }

    /**
     * Media with the same id collapse into one entry.
     */
    public static Set<Long> getSet(List<Media> medias){
        Set<Long> set = new HashSet<Long>();
        for (Media m : medias){
            set.add(m.getId());
        }
        return set;
    }

    /**
     * Sorts in place, newest creation date first.
     */
    public static void sortReverse(List<Media> medias) {
        Collections.sort(medias, new Comparator<Media>() {
            @Override
            public int compare(Media lhs, Media rhs) {
                // Comparing rhs to lhs gives newest creation date first.
                return rhs.getCreationCalendar().compareTo(lhs.getCreationCalendar());
            }
        });
    }
}
