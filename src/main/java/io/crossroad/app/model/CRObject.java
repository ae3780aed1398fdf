package io.crossroad.app.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Base of the objects the server and the database identify: a local id, the server uuid, a type
 * (0 event, 1 media, 5 comment in the to_delete / to_update queues) and a UTC creation date.
 */
public class CRObject {

    /**
     * Format of created_at, always in UTC. It sorts as text, as the database's "order by
     * created_at" expects.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * ISO 8601 dates are read as well; anything after the seconds (fraction, zone) is ignored.
     */
    private static final String DATE_FORMAT_ISO = "yyyy-MM-dd'T'HH:mm:ss";

    private long id;
    private String uuid;
    /**
     * Transient: Media declares its own type field, and Gson refuses two fields of one name.
     */
    private transient int type;
    private String created_at;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }

    public String getCreatedAt() { return created_at; }
    public void setCreatedAt(String created_at) { this.created_at = created_at; }

    /**
     * The creation date read as UTC. A missing or unreadable date gives the current time.
     */
    public Calendar getCreationCalendar() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Date date = parseDate(created_at);
        if (date != null) {
            cal.setTime(date);
        }
        return cal;
    }

    /**
     * Creation day with the full month name, in the device's zone and locale. Any failure yields
     * an empty string.
     */
    public String getCreatedAtUX() {
        String dateString = "";
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");
            dateFormat.setTimeZone(TimeZone.getDefault());
            dateString = dateFormat.format(getCreationCalendar().getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dateString;
    }

    /**
     * The current time, formatted as created_at is stored.
     */
    public String getCurrentDate() {
        return getCurrentDate(Calendar.getInstance());
    }

    /**
     * The given time, formatted in UTC as created_at is stored.
     */
    public String getCurrentDate(Calendar cal) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(cal.getTime());
    }

    private static Date parseDate(String date) {
        if (date == null || "".equals(date)) {
            return null;
        }
        String[] formats = new String[]{DATE_FORMAT, DATE_FORMAT_ISO};
        for (String format : formats) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                return dateFormat.parse(date);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
