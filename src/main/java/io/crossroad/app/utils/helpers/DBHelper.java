/*
 * Keeps the app's local copy of users, events, media, comments, likes and invites in one SQLite
 * file, plus queues of local changes kept for a later sync step. One shared helper, from
 * getInstance, opens the file at a schema version read from an app resource and builds fifteen
 * tables in onCreate. Model objects go in through add and update methods that copy their fields
 * into ContentValues, and come back out of query methods that build new objects from cursor rows.
 * Several reads pick out rows whose uuid is empty or NULL, while the to_delete, to_update,
 * likesToUpdate and pending_medias tables hold queued work. Most methods are synchronized on the
 * one instance, so two of those never run at once.
 */
package io.crossroad.app.utils.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import io.crossroad.app.R;
import io.crossroad.app.model.CRObject;
import io.crossroad.app.model.Comment;
import io.crossroad.app.model.Event;
import io.crossroad.app.model.Invite;
import io.crossroad.app.model.Like;
import io.crossroad.app.model.Media;
import io.crossroad.app.model.Revision;
import io.crossroad.app.model.User;
import io.crossroad.app.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Subclass of SQLiteOpenHelper. No method opens the file up front: each one calls
 * getReadableDatabase or getWritableDatabase, which the base class opens once and then caches.
 * Before handing out the first connection, the base class runs onCreate or onUpgrade if needed.
 */
public class DBHelper extends SQLiteOpenHelper {
    /**
     * File name used by the helper, by deleteAll and inside the backupDatabase path. If this value
     * changes, the helper opens a new empty file and the old one stays on disk under the old name.
     */
    private static final String DB_NAME = "crossroad.db";

    /**
     * Two URIs under a custom scheme, parsed once when the class loads. They are public and not
     * final, so any code can replace them at run time.
     */
    public static Uri DB_SMOOTH_OBSERVER_URI = Uri.parse("crossroad_db://io.crossroad.app/database/change");
    public static Uri DB_HARSH_OBSERVER_URI = Uri.parse("crossroad_db://io.crossroad.app/database/delete");

    /**
     * uuid is the TEXT primary key, so a second insert with the same uuid fails and addUser
     * returns -1. getFriends and getMembers read "select *" rows by position 0 to 8 (uuid through
     * picture), so reordering these columns breaks them.
     */
    private static final String CREATE_TABLE_USERS = "CREATE TABLE IF NOT EXISTS users (uuid TEXT PRIMARY KEY, accessTokenHash TEXT, auth_token_expiry TEXT, created_at TEXT, facebookId TEXT, facebookName TEXT, firstname TEXT, lastname TEXT,picture TEXT, thumbnail TEXT, updated_at TEXT)";
    /**
     * No key or unique constraint here, so each addFriend call adds a row, even for a pair that is
     * already stored. The link is one way, from user_id to friend_id.
     */
    private static final String CREATE_TABLE_FRIENDS = "CREATE TABLE IF NOT EXISTS friends (user_id TEXT, friend_id TEXT, FOREIGN KEY(user_id) REFERENCES users(uuid), FOREIGN KEY(friend_id) REFERENCES users(uuid))";
    /**
     * The local id autoincrements and is the value every link table stores. uuid is a separate
     * text column that is empty or NULL until updateMedia or addMedia writes one.
     */
    private static final String CREATE_TABLE_MEDIAS = "CREATE TABLE IF NOT EXISTS medias (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, hash TEXT, created_at TEXT, owner_id TEXT,type INTEGER, url TEXT, filename TEXT, FOREIGN KEY(owner_id) REFERENCES users(uuid))";
    /**
     * Events are linked to users and media by the local id. hasNewPics holds 0 or 1, written by
     * the updateEvent overloads and read back as a boolean by getUserEvents.
     */
    private static final String CREATE_TABLE_EVENTS = "CREATE TABLE IF NOT EXISTS events (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, owner_id INTEGER, title TEXT, created_at TEXT, updated_at TEXT, cover TEXT, cover_url TEXT, short_id TEXT, hash TEXT, hasNewPics INTEGER)";
    /**
     * Links a user uuid to a local event id. getUserEvents, hasUserEvents and the event-count
     * methods reach events only through this table, so an event without a row here stays out of
     * all of them.
     */
    private static final String CREATE_TABLE_USER_EVENTS = "CREATE TABLE IF NOT EXISTS user_events (user_id INTEGER , event_id INTEGER, FOREIGN KEY(user_id) REFERENCES users(uuid), FOREIGN KEY(event_id) REFERENCES events(id))";
    /**
     * Many-to-many link between local event ids and local media ids. Deleting a row here
     * (deleteEventMedia) leaves the media row in place. deleteEvent and deleteMedia clear it
     * before removing the rows it points at.
     */
    private static final String CREATE_TABLE_EVENT_MEDIAS = "CREATE TABLE IF NOT EXISTS event_medias (event_id INTEGER, media_id INTEGER, FOREIGN KEY(event_id) REFERENCES events(id), FOREIGN KEY(media_id) REFERENCES medias(id))";
    /**
     * Membership link from a local event id to a user uuid. addMember checks for an existing pair
     * first, so through that path each pair is stored at most once.
     */
    private static final String CREATE_TABLE_MEMBERS = "CREATE TABLE IF NOT EXISTS members (event_id INTEGER, user_id INTEGER, FOREIGN KEY(event_id) REFERENCES events(id), FOREIGN KEY(user_id) REFERENCES users(uuid))";
    private static final String CREATE_TABLE_REVISIONS = "CREATE TABLE IF NOT EXISTS revisions (id INTEGER PRIMARY KEY AUTOINCREMENT, hash TEXT, created_at TEXT, owner_id INTEGER,action INTEGER, type INTEGER, target TEXT, FOREIGN KEY(owner_id) REFERENCES users(uuid), FOREIGN KEY(target) REFERENCES medias(id))";
    /**
     * Invites carry two event columns: "event" holds a numeric id used by getUnsentInvites and
     * getUnsentInvitesEvents, and "event_id" holds a text value that is copied through addInvite
     * and the pending and answered reads.
     */
    private static final String CREATE_TABLE_INVITES = "CREATE TABLE IF NOT EXISTS invites (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, owner_id INTEGER, receiver_id INTEGER, event_id TEXT, event INTEGER, status INTEGER, sender_id TEXT, title TEXT, FOREIGN KEY(event_id) REFERENCES events(id),FOREIGN KEY(owner_id) REFERENCES users(uuid))";

    /**
     * Each uri is treated as a file path. cleanPendingMedias drops entries whose file no longer
     * exists.
     */
    private static final String CREATE_TABLE_PENDING_MEDIA = "CREATE TABLE IF NOT EXISTS pending_medias (uri TEXT)";
    /**
     * Queue of (id, uuid, type) triples. getItemsToDelete reads them by position 0, 1, 2, so
     * column order matters. Rows with type 0 hide events in getUserEvents, and rows with type 1
     * hide media in getMedias.
     */
    private static final String CREATE_TABLE_TO_DELETE = "CREATE TABLE IF NOT EXISTS to_delete (id INTEGER, uuid TEXT, type INTEGER)";
    /**
     * Same shape as to_delete and read the same way by position. deleteEvent removes any type 0
     * row whose id matches the deleted event.
     */
    private static final String CREATE_TABLE_TO_UPDATE = "CREATE TABLE IF NOT EXISTS to_update (id INTEGER, uuid TEXT, type INTEGER)";
    /**
     * Comments keep both the local media id and the commenter's uuid and display name. A row with
     * an empty or NULL uuid is what getUnsyncComments returns.
     */
    private static final String CREATE_TABLE_COMMENTS = "CREATE TABLE IF NOT EXISTS comments (id INTEGER PRIMARY KEY AUTOINCREMENT,uuid TEXT, event_id INTEGER, media_id INTEGER, user_id INTEGER, image TEXT,username TEXT, text TEXT, created_at TEXT, updated_at TEXT)";
    /**
     * One row per (media, user) like, with no unique key. updateLike toggles by checking for the
     * row before inserting or deleting it.
     */
    private static final String CREATE_TABLE_LIKES = "CREATE TABLE IF NOT EXISTS likes (media_id INTEGER, user_id TEXT, FOREIGN KEY(media_id) REFERENCES medias(id), FOREIGN KEY(user_id) REFERENCES users(uuid))";
    /**
     * Same shape as likes. Each toggle through postponeLike adds or removes the pair, so a like
     * followed by an unlike before the queue is read leaves nothing queued.
     */
    private static final String CREATE_TABLE_LIKES_TO_UPDATE = "CREATE TABLE IF NOT EXISTS likesToUpdate (media_id INTEGER, user_id TEXT, FOREIGN KEY(media_id) REFERENCES medias(id), FOREIGN KEY(user_id) REFERENCES users(uuid))";

    /**
     * Lazily created by getInstance and kept for the life of the process.
     */
    private static DBHelper _instance;

    /**
     * The schema version comes from the R.integer.db_version resource. Raising that number makes
     * the base class call onUpgrade the next time the file is opened.
     */
    private DBHelper(Context context) {
        super(context, DB_NAME, null, context.getResources().getInteger(R.integer.db_version));
    }

    /**
     * Creates the helper on the first call only. The context passed that first time is the one the
     * helper keeps; contexts passed on later calls are ignored.
     */
    public static DBHelper getInstance(Context context) {
        if (_instance == null) {
            _instance = new DBHelper(context);
        }
        return _instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_USERS);
        db.execSQL(CREATE_TABLE_FRIENDS);
        db.execSQL(CREATE_TABLE_MEDIAS);
        db.execSQL(CREATE_TABLE_EVENTS);
        db.execSQL(CREATE_TABLE_USER_EVENTS);
        db.execSQL(CREATE_TABLE_EVENT_MEDIAS);
        db.execSQL(CREATE_TABLE_MEMBERS);
        db.execSQL(CREATE_TABLE_REVISIONS);
        db.execSQL(CREATE_TABLE_INVITES);
        db.execSQL(CREATE_TABLE_PENDING_MEDIA);
        db.execSQL(CREATE_TABLE_TO_DELETE);
        db.execSQL(CREATE_TABLE_TO_UPDATE);
        db.execSQL(CREATE_TABLE_COMMENTS);
        db.execSQL(CREATE_TABLE_LIKES);
        db.execSQL(CREATE_TABLE_LIKES_TO_UPDATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1 && newVersion == 2) {
            db.execSQL(CREATE_TABLE_COMMENTS);
            db.execSQL(CREATE_TABLE_LIKES);
            db.execSQL(CREATE_TABLE_LIKES_TO_UPDATE);
        }
    }

    /**
     * Builds the SQL text with the long value written inline and checks whether the cursor has at
     * least one row. Table and column names are also copied into the SQL text, so callers must
     * pass the exact names from the CREATE statements. For example, ("events","id",7) runs "Select
     * * from events where id=7".
     */
    public synchronized boolean doesRowExists(String tableName, String dbfield, long fieldValue) {
        SQLiteDatabase db = this.getReadableDatabase();

        String Query = "Select * from " + tableName + " where "
                + dbfield + "=" + fieldValue;
        Cursor cursor = db.rawQuery(Query, null);
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    /**
     * Same as the single-field form, with both long values written inline and joined by "and". For
     * example, ("event_medias","event_id",3,"media_id",9) matches only the row linking event 3 to
     * media 9.
     */
    public synchronized boolean doesRowExists(String tableName, String dbfield1, long fieldValue1, String dbfield2, long fieldValue2) {
        SQLiteDatabase db = this.getReadableDatabase();

        String Query = "Select * from " + tableName + " where "
                + dbfield1 + "=" + fieldValue1 + " and " + dbfield2 + "=" + fieldValue2;
        Cursor cursor = db.rawQuery(Query, null);
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    /**
     * Both values are bound as parameters rather than written into the SQL. A null String is
     * passed through String.valueOf, which gives the four-letter text "null", not SQL NULL.
     */
    public synchronized boolean doesRowExists(String tableName, String dbfield1, String fieldValue1, String dbfield2, String fieldValue2) {
        SQLiteDatabase db = this.getReadableDatabase();

        String Query = "Select * from " + tableName + " where "
                + dbfield1 + "=? and " + dbfield2 + "=?";
        Cursor cursor = db.rawQuery(Query, new String[]{String.valueOf(fieldValue1), String.valueOf(fieldValue2)});
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    /**
     * Mixed form used for link tables keyed by a local id and a uuid. For example,
     * ("members","event_id",5,"user_id","abc") runs "... where event_id=5 and user_id= ?" with
     * "abc" bound to the placeholder.
     */
    public synchronized boolean doesRowExists(String tableName, String dbfield1, long fieldValue1, String dbfield2, String fieldValue2) {
        SQLiteDatabase db = this.getReadableDatabase();

        String Query = "Select * from " + tableName + " where "
                + dbfield1 + "=" + fieldValue1 + " and " + dbfield2 + "= ?";
        Cursor cursor = db.rawQuery(Query, new String[]{String.valueOf(fieldValue2)});
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    /**
     * Single bound text match. addMembers uses it on users.uuid and addEventMedias uses it on
     * medias.uuid to decide whether to insert.
     */
    public synchronized boolean doesRowExists(String tableName, String dbfield, String fieldValue) {
        SQLiteDatabase db = this.getReadableDatabase();

        String Query = "Select * from " + tableName + " where "
                + dbfield + "=?";
        Cursor cursor = db.rawQuery(Query, new String[]{String.valueOf(fieldValue)});
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    /**
     * Returns the new rowid, or -1 if the insert fails, which is what happens when the uuid
     * primary key already exists. The object's Auth_token goes into the accessTokenHash column.
     */
    public synchronized long addUser(User user) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uuid", user.getUuid());
        values.put("accessTokenHash", user.getAuth_token());
        values.put("auth_token_expiry", user.getAuth_token_expiry());
        values.put("created_at", user.getCreatedAt());
        values.put("facebookId", user.getFacebook_id());
        values.put("facebookName", user.getFacebook_name());
        values.put("firstname", user.getFirstname());
        values.put("lastname", user.getLastname());
        values.put("picture", user.getPicture());
        values.put("updated_at", user.getUpdated_at());
        return db.insert("users", null, values);
    }

    /**
     * The projection lists columns in its own order, so the cursor indices follow that list and
     * not the table. auth_token_expiry is at index 5 here but at 2 in the table. uuid is the
     * primary key, so at most one row matches. The method returns null when the uuid is absent.
     */
    public synchronized User getUser(String uuid) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("users", new String[]{
                        "uuid",
                        "accessTokenHash",
                        "created_at",
                        "facebookId",
                        "facebookName",
                        "auth_token_expiry",
                        "firstname",
                        "lastname",
                        "picture",}, "uuid=?", new String[]{String.valueOf(uuid)}, null, null,
                null);
        User user = null;
        if (cursor != null && cursor.moveToFirst()) {
            user = new User();
            user.setUuid(cursor.getString(0));
            user.setAuth_token(cursor.getString(1));
            user.setCreatedAt(cursor.getString(2));
            user.setFacebook_id(cursor.getString(3));
            user.setFacebook_name(cursor.getString(4));
            user.setAuth_token_expiry(cursor.getString(5));
            user.setFirstname(cursor.getString(6));
            user.setLastname(cursor.getString(7));
            user.setPicture(cursor.getString(8));
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }
        return user;
    }

    /**
     * Reads "select *" by position, so it depends on the users column order (auth_token_expiry at
     * 2 here, unlike getUser). It follows only rows where this user is user_id, so a friendship
     * stored the other way round is not returned.
     */
    public synchronized List<User> getFriends(User user) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from users where uuid in (select friend_id from friends where user_id = ?)", new String[]{String.valueOf(user.getUuid())});
        List<User> friends = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                User friend = new User();
                friend.setUuid(cursor.getString(0));
                friend.setAuth_token(cursor.getString(1));
                friend.setAuth_token_expiry(cursor.getString(2));
                friend.setCreatedAt(cursor.getString(3));
                friend.setFacebook_id(cursor.getString(4));
                friend.setFacebook_name(cursor.getString(5));
                friend.setFirstname(cursor.getString(6));
                friend.setLastname(cursor.getString(7));
                friend.setPicture(cursor.getString(8));
                friends.add(friend);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return friends;
    }

    /**
     * Reads by column name, so the table's column order does not matter. Returns null when no
     * event has this local id. hasNewPics is not read here.
     */
    public synchronized Event getEvent(long eventId) {
        Event event = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from events where id = " + eventId, null);
        if (cursor != null && cursor.moveToNext()) {
            event = new Event();
            event.setId(cursor.getLong(cursor.getColumnIndex("id")));
            event.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
            event.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
            event.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            event.setUpdatedAt(cursor.getString(cursor.getColumnIndex("updated_at")));
            event.setCover(cursor.getString(cursor.getColumnIndex("cover")));
            event.setCoverUrl(cursor.getString(cursor.getColumnIndex("cover_url")));
            event.setShortId(cursor.getString(cursor.getColumnIndex("short_id")));
            event.setHash(cursor.getString(cursor.getColumnIndex("hash")));
            event.setOwnerId(cursor.getString(cursor.getColumnIndex("owner_id")));
            cursor.close();
        } else if(cursor != null){
            cursor.close();
        }
        return event;
    }

    /**
     * Looks up by the server uuid instead of the local id and fills the event the same way,
     * returning null when there is no match.
     */
    public synchronized Event getEvent(String eventUuid) {
        Event event = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from events where uuid = ?", new String[]{String.valueOf(eventUuid)});
        if (cursor != null && cursor.moveToNext()) {
            event = new Event();
            event.setId(cursor.getLong(cursor.getColumnIndex("id")));
            event.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
            event.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
            event.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            event.setUpdatedAt(cursor.getString(cursor.getColumnIndex("updated_at")));
            event.setCover(cursor.getString(cursor.getColumnIndex("cover")));
            event.setShortId(cursor.getString(cursor.getColumnIndex("short_id")));
            event.setHash(cursor.getString(cursor.getColumnIndex("hash")));
            event.setOwnerId(cursor.getString(cursor.getColumnIndex("owner_id")));
            cursor.close();
        } else if(cursor != null){
            cursor.close();
        }
        return event;
    }

    /**
     * Joins through user_events on the user's uuid and leaves out any event whose id is queued in
     * to_delete with type 0. hasNewPics is stored as an integer, and any non-zero value reads as
     * true.
     */
    public synchronized List<Event> getUserEvents(User user) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from events where ( id not in (select id from to_delete where type = 0)) and id in (select event_id from user_events where user_id = ?)", new String[]{String.valueOf(user.getUuid())});
        List<Event> events = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Event event = new Event();
                event.setId(cursor.getLong(cursor.getColumnIndex("id")));
                event.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
                event.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                event.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                event.setUpdatedAt(cursor.getString(cursor.getColumnIndex("updated_at")));
                event.setCover(cursor.getString(cursor.getColumnIndex("cover")));
                event.setCoverUrl(cursor.getString(cursor.getColumnIndex("cover_url")));
                event.setShortId(cursor.getString(cursor.getColumnIndex("short_id")));
                event.setHash(cursor.getString(cursor.getColumnIndex("hash")));
                event.setHasNewPics(cursor.getInt(cursor.getColumnIndex("hasNewPics")) != 0);
                event.setOwnerId(cursor.getString(cursor.getColumnIndex("owner_id")));
                events.add(event);
            }
        }
        if(cursor != null){
            cursor.close();
        }
        return events;
    }

    /**
     * The count query always returns exactly one row, which is why moveToFirst is not checked.
     * Unlike getUserEvents, it does not leave out events queued in to_delete, so it can return
     * true while that list is empty.
     */
    public synchronized boolean hasUserEvents(User user) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select count(*) from events where id in (select event_id from user_events where user_id = ?)", new String[]{String.valueOf(user.getUuid())});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count > 0;
    }

    /**
     * Selects media whose uuid is empty or NULL. The uuid column is selected but not copied into
     * the object, and owner_id is not selected at all, so both stay unset on the returned media.
     */
    public synchronized List<Media> getNotSentMedia() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select id, uuid, created_at, type, url, filename from medias where uuid='' or uuid is null", null);
        List<Media> medias = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Media media = new Media();
                media.setId(cursor.getLong(0));
                media.setCreatedAt(cursor.getString(2));
                media.setType(cursor.getInt(3));
                media.setUrl(cursor.getString(4));
                media.setFilename(cursor.getString(5));
                medias.add(media);
            }
        }
        if(cursor != null){
            cursor.close();
        }
        return medias;
    }

    /**
     * Removes an event and everything tied to it by its local id, one statement at a time.
     */
    public synchronized void deleteEvent(CRObject object) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from user_events where event_id=" + object.getId());
        db.execSQL("delete from members where event_id=" + object.getId());
        // This must run before event_medias is cleared: the subquery finds the event's media
        // through those link rows, and once they are gone it would match nothing.
        db.execSQL("delete from medias where id in (select media_id from event_medias where event_id=" + object.getId() + ")");
        db.execSQL("delete from event_medias where event_id=" + object.getId());
        db.execSQL("delete from invites where event_id=" + object.getId());
        db.execSQL("delete from events where id=" + object.getId());
        // Also drops any type 0 entry for this id from to_update, so no update is left queued for
        // an event that no longer exists locally.
        db.execSQL("delete from to_update where type = 0 and id = ?", new Object[]{object.getId()});
    }

    /**
     * Finds the event's media through event_medias and leaves out ids queued in to_delete with
     * type 1. Columns are read by position in the projection order id, uuid, created_at, type,
     * url, filename, owner_id.
     */
    public synchronized List<Media> getMedias(Event event) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select id, uuid, created_at, type, url, filename, owner_id from medias where id in (select media_id from event_medias where event_id =" + event.getId() + ") " +
                "and id not in (select id from to_delete where type = 1)", null);
        List<Media> medias = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Media media = new Media();
                media.setId(cursor.getLong(0));
                media.setUuid(cursor.getString(1));
                media.setCreatedAt(cursor.getString(2));
                media.setType(cursor.getInt(3));
                media.setUrl(cursor.getString(4));
                media.setFilename(cursor.getString(5));
                media.setOwnerId(cursor.getString(6));
                medias.add(media);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return medias;
    }

    /**
     * The local id is passed as text and bound as a parameter. Returns an empty string, not null,
     * when no media has that id.
     */
    public synchronized String getMediaUuid(String id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select uuid from medias where id = ?", new String[]{String.valueOf(id)});

        String mediaUuid;
        if (cursor != null && cursor.moveToNext()) {
            mediaUuid = cursor.getString(0);
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            mediaUuid = "";
        }
        return mediaUuid;
    }

    /**
     * Returns one media linked to the event, or null. With no ORDER BY, which row comes back is up
     * to SQLite. The uuid is not copied into the object.
     */
    public synchronized Media getFirstMedia(Event event) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The "uuid is null or" part keeps media that have no uuid: for them "NULL not in (...)"
        // is unknown and would drop the row. The inner "uuid is not null" keeps NULLs out of the
        // list, since a single NULL there would make every NOT IN test unknown and drop all rows.
        Cursor cursor = db.rawQuery("select id, uuid, created_at, type, url, filename from medias where id in (select media_id from event_medias where event_id =" + event.getId() + ") " +
                "and (uuid is null or uuid not in (select uuid from to_delete where uuid is not null)) limit 1", null);

        Media media = null;
        if (cursor != null && cursor.moveToNext()) {
            media = new Media();
            media.setId(cursor.getLong(0));
            media.setCreatedAt(cursor.getString(2));
            media.setType(cursor.getInt(3));
            media.setUrl(cursor.getString(4));
            media.setFilename(cursor.getString(5));
            cursor.close();
        } else if(cursor != null){
            cursor.close();
        }
        return media;
    }

    /**
     * Returns the url of the media with this uuid, or an empty string when there is none.
     */
    public synchronized String getCover(String mediaUUID) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select url from medias where uuid = ?", new String[]{String.valueOf(mediaUUID)});

        String res;
        if (cursor != null && cursor.moveToNext()) {
            res = cursor.getString(0);
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            res = "";
        }
        return res;
    }

    /**
     * Removes the link rows first and then the media row, both matched by the local id. Any events
     * the media belonged to remain.
     */
    public synchronized void deleteMedia(CRObject object) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from event_medias where media_id=" + object.getId());
        db.execSQL("delete from medias where id=" + object.getId());
    }

    /**
     * Collects the distinct revision hashes stored for this user. Because the result is a Set,
     * duplicate hashes collapse into one entry.
     */
    public synchronized Set<String> getRevisions(User user) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select hash from revisions where owner_id = ?", new String[]{String.valueOf(user.getUuid())});
        Set<String> hash = new HashSet<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                hash.add(cursor.getString(cursor.getColumnIndex("hash")));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return hash;
    }

    /**
     * Despite the name, this returns the uuid column of the user's events, not their hash column.
     * Because it is a Set, duplicate or NULL uuids collapse into one entry each.
     */
    public synchronized Set<String> getUserEventsHash(User user) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select uuid from events where id in (select event_id from user_events where (uuid <> '' or uuid is not null) and user_id = ?)", new String[]{String.valueOf(user.getUuid())});
        Set<String> hash = new HashSet<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                hash.add(cursor.getString(cursor.getColumnIndex("uuid")));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return hash;
    }

    /**
     * Counts the user's events with the same filter as getUserEventsHash. Returns 0 if the cursor
     * is null or empty.
     */
    public synchronized int getUserEventsNumber(User user) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select count(*) from events where id in (select event_id from user_events where (uuid <> '' or uuid is not null) and user_id = ?)", new String[]{String.valueOf(user.getUuid())});

        int nb = 0;
        if (cursor != null && cursor.moveToNext()) {
            nb = cursor.getInt(0);
            cursor.close();
        } else if(cursor != null){
            cursor.close();
        }
        return nb;
    }

    /**
     * Resolves the event by its uuid and skips any event whose uuid is empty. For example, an
     * event with uuid "" yields an empty set even if it has members. Only member uuids that also
     * exist in users are returned.
     */
    public synchronized Set<String> getMemberUUID(Event event) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select uuid from users where uuid in (select user_id from members where event_id in ( select id from events where uuid <> '' and uuid = ?) )", new String[]{String.valueOf(event.getUuid())});
        Set<String> hash = new HashSet<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                hash.add(cursor.getString(cursor.getColumnIndex("uuid")));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return hash;
    }

    /**
     * The bound values follow the order of the placeholders: the user uuid first, then the event
     * uuid. Both subqueries leave out empty uuids, so rows tied to an empty uuid are never deleted
     * here.
     */
    public synchronized void deleteMember(String eventUuid, String userUuid) {
        String query = "delete from members where user_id in ( select uuid from users where uuid <> '' and uuid=?) and event_id in ( select id from events where uuid <> '' and uuid = ?)";
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(query, new Object[]{String.valueOf(userUuid), String.valueOf(eventUuid)});
    }

    /**
     * user_events has no uuid column, so the "uuid" in the subquery refers to the outer events
     * row. The result is the user's events whose own uuid is empty or NULL. owner_id, cover_url
     * and hasNewPics are not copied.
     */
    public synchronized List<Event> getNotSentUserEvents(User user) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from events where id in (select event_id from user_events where (uuid='' or uuid is null) and user_id = ?)", new String[]{String.valueOf(user.getUuid())});
        List<Event> events = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Event event = new Event();
                event.setId(cursor.getLong(cursor.getColumnIndex("id")));
                event.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
                event.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                event.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                event.setUpdatedAt(cursor.getString(cursor.getColumnIndex("updated_at")));
                event.setCover(cursor.getString(cursor.getColumnIndex("cover")));
                event.setShortId(cursor.getString(cursor.getColumnIndex("short_id")));
                event.setHash(cursor.getString(cursor.getColumnIndex("hash")));
                events.add(event);
            }
        }
        if(cursor != null) {
            cursor.close();
        }
        return events;
    }

    /**
     * Returns the first event linked to the media through event_medias, or null if it is linked
     * nowhere. With no ORDER BY, which event comes first is up to SQLite.
     */
    public synchronized Event getEventMedia(Media m) {
        // TODO check if the media is really linked to only 1 event
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from events where id in (select event_id from event_medias where media_id=" + m.getId() + " )" , null);
        Event event = null;
        if (cursor != null && cursor.moveToNext()) {
            event = new Event();
            event.setId(cursor.getLong(cursor.getColumnIndex("id")));
            event.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
            event.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
            event.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            event.setUpdatedAt(cursor.getString(cursor.getColumnIndex("updated_at")));
            event.setCover(cursor.getString(cursor.getColumnIndex("cover")));
            event.setCoverUrl(cursor.getString(cursor.getColumnIndex("cover_url")));
            event.setShortId(cursor.getString(cursor.getColumnIndex("short_id")));
            event.setHash(cursor.getString(cursor.getColumnIndex("hash")));
            cursor.close();
        } else if(cursor != null){
            cursor.close();
        }
        return event;
    }

    /**
     * Overwrites the listed columns of the row with the event's local id. created_at and
     * updated_at are left as they were. If no row has that id, nothing changes.
     */
    public synchronized void updateEvent(Event event) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uuid", event.getUuid());
        values.put("short_id", event.getShortId());
        values.put("title", event.getTitle());
        values.put("hash", event.getHash());
        values.put("cover", event.getCover());
        values.put("cover_url", event.getCoverUrl());
        values.put("hasNewPics", event.hasNewPics() ? 1 : 0);
        // A loaded owner object takes precedence: its uuid is stored. Otherwise the plain ownerId
        // value is stored.
        if (event.getOwner() != null) {
            values.put("owner_id", event.getOwner().getUuid());
        } else {
            values.put("owner_id", event.getOwnerId());
        }
        db.update("events", values, "id = " + event.getId(), null);
    }

    /**
     * Matches on the local comment id and links the comment to the given media's local id.
     * username and image are left unchanged.
     */
    public synchronized void updateComment(Media media, Comment comment) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uuid", comment.getUuid());
        values.put("event_id", comment.getEventId());
        values.put("media_id", media.getId());
        values.put("user_id", comment.getUserId());
        values.put("text", comment.getText());
        values.put("created_at", comment.getCreatedAt());
        values.put("updated_at", comment.getUpdatedAt());
        db.update("comments", values, "id = " + comment.getId(), null);
    }

    /**
     * Matches on the comment's uuid and returns how many rows changed, so 0 means no local comment
     * has that uuid. The commenter's uuid and display name are written only when an owner is set.
     */
    public synchronized int updateCommentUuid(Media media, Comment comment) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("event_id", comment.getEventId());
        values.put("media_id", media.getId());
        values.put("text", comment.getText());
        values.put("created_at", comment.getCreatedAt());
        values.put("updated_at", comment.getUpdatedAt());
        if (comment.getOwner() != null) {
            values.put("user_id", comment.getOwner().getUuid());
            values.put("username", comment.getOwner().getFacebook_name());

        }
        return db.update("comments", values, "uuid = ?", new String[]{String.valueOf(comment.getUuid())});
    }


    /**
     * Toggles the like. If the pair exists it is removed; otherwise it is added. For example,
     * calling this twice for media 4 and user "u1" leaves likes as it was.
     */
    public synchronized void updateLike(Media media, User user) {
        if(doesRowExists("likes", "media_id", media.getId(), "user_id", user.getUuid())){
            removeLike(media, user);
        } else {
            addLike(media, user);
        }
    }


    /**
     * Same toggle applied to the likesToUpdate queue, so two calls for the same pair cancel out.
     */
    public synchronized void postponeLike(Media media, User user) {
        if(doesRowExists("likesToUpdate", "media_id", media.getId(), "user_id", user.getUuid())){
            removeLikeToUpdate(media, user);
        } else {
            addLikeToUpdate(media, user);
        }
    }

    /**
     * True when at least one likes row has this media id and user uuid.
     */
    public synchronized boolean getlikeValue(Media media, User user) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select count(*) from likes where media_id = " + media.getId() + " and user_id  = ?", new String[]{String.valueOf(user.getUuid())});
        if (cursor != null) {
            cursor.moveToFirst();
        }
        boolean res = false;
        if(cursor.getInt(0)>0){
            res= true;
        }
        if(cursor!= null){
            cursor.close();
        }
        return res;
    }

    /**
     * Expects the uuid to already be stored in events: the first row is read without checking that
     * one exists. The id is returned as an int.
     */
    public synchronized int getEventId(String uuid) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select id from events where uuid = ?", new String[]{String.valueOf(uuid)});
        if (cursor != null) {
            cursor.moveToFirst();
        }
        int id = cursor.getInt(cursor.getColumnIndex("id"));
        cursor.close();
        return id;
    }

    /**
     * Matches by uuid instead of the local id. The uuid itself and hasNewPics are left unchanged.
     * Owner precedence is the same as in updateEvent.
     */
    public synchronized void updateEventWithUUID(Event event) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("short_id", event.getShortId());
        values.put("title", event.getTitle());
        values.put("hash", event.getHash());
        values.put("cover", event.getCover());
        values.put("cover_url", event.getCoverUrl());
        if (event.getOwner() != null) {
            values.put("owner_id", event.getOwner().getUuid());
        } else {
            values.put("owner_id", event.getOwnerId());
        }
        db.update("events", values, "uuid =?", new String[]{String.valueOf(event.getUuid())});
    }

    /**
     * Sets the flag on both the passed object and the row with its local id, and leaves every
     * other column as it is.
     */
    public synchronized void updateEvent(Event event, boolean hasNewPics) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        event.setHasNewPics(hasNewPics);
        values.put("hasNewPics", hasNewPics ? 1 : 0);
        db.update("events", values, "id = " + event.getId(), null);
    }

    /**
     * Writes only the uuid, matched by local id. This is the write that takes a media out of
     * getNotSentMedia and deleteUnsentMedia.
     */
    public synchronized void updateMedia(Media media) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uuid", media.getUuid());
        db.update("medias", values, "id = " + media.getId(), null);
    }

    /**
     * Returns null when the id is absent. owner_id and filename are not read, so those fields stay
     * unset.
     */
    public synchronized Media getMedia(long id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(
                "medias",
                new String[]{
                        "id",
                        "uuid",
                        "created_at",
                        "type",
                        "url"
                },
                "id=" + id,
                null, null, null, null);
        Media media = null;
        if (cursor != null && cursor.moveToFirst()) {
            media = new Media();
            media.setId(cursor.getLong(0));
            media.setUuid(cursor.getString(1));
            media.setCreatedAt(cursor.getString(2));
            media.setType(cursor.getInt(3));
            media.setUrl(cursor.getString(4));
            cursor.close();
        } else if(cursor != null){
            cursor.close();
        }
        return media;
    }

    /**
     * Like the id lookup, but matched by uuid and also reading owner_id. If several rows share the
     * uuid, the first one is returned.
     */
    public synchronized Media getMedia(String uuid) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(
                "medias",
                new String[]{
                        "id",
                        "uuid",
                        "created_at",
                        "type",
                        "url",
                        "owner_id"
                },
                "uuid=?",
                new String[]{String.valueOf(uuid)}, null, null, null);
        Media media = null;
        if (cursor != null && cursor.moveToNext()) {
            media = new Media();
            media.setId(cursor.getLong(0));
            media.setUuid(cursor.getString(1));
            media.setCreatedAt(cursor.getString(2));
            media.setType(cursor.getInt(3));
            media.setUrl(cursor.getString(4));
            media.setOwnerId(cursor.getString(5));
            cursor.close();
        } else if(cursor != null){
            cursor.close();
        }
        return media;
    }

    /**
     * Stores one direction only. getFriends(user) will then list the friend, but
     * getFriends(friend) will not list user unless it is added the other way as well.
     */
    public synchronized long addFriend(User user, User friend) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("user_id", user.getUuid());
        values.put("friend_id", friend.getUuid());
        return db.insert("friends", null, values);
    }

    /**
     * On success, the new local id is written back into the comment, so a later updateComment or
     * removeComment can target this row. On failure it returns -1 and the id is left as it was.
     */
    public synchronized long addComment(Comment comment) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uuid", comment.getUuid());
        values.put("event_id", comment.getEventId());
        values.put("media_id", comment.getMedia_id());
        values.put("user_id", comment.getUserId());
        values.put("username", comment.getUsername());
        values.put("image", comment.getImage());
        values.put("text", comment.getText());
        values.put("created_at", comment.getCreatedAt());
        values.put("updated_at", comment.getUpdatedAt());

        long id = db.insert("comments", null, values);
        if( id > 0) {
            comment.setId(id);
        }

        return id;
    }

    /**
     * Inserts without a duplicate check. updateLike is the path that checks first.
     */
    public synchronized long addLike(Media media, User user) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("media_id", media.getId());
        values.put("user_id", user.getUuid());
        return db.insert("likes", null, values);
    }

    /**
     * Same insert taking raw values, for when only the media id and user uuid are at hand.
     */
    public synchronized long addLike(long mediaId, String userId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("media_id", mediaId);
        values.put("user_id", userId);
        return db.insert("likes", null, values);
    }


    /**
     * Queues the pair without a check. postponeLike is the path that checks first.
     */
    public synchronized long addLikeToUpdate(Media media, User user) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("media_id", media.getId());
        values.put("user_id", user.getUuid());
        return db.insert("likesToUpdate", null, values);
    }

    /**
     * Returns the new local id or -1. The caller stores that id on the media before linking it, as
     * addEventMedias does.
     */
    public synchronized long addMedia(Media media) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uuid", media.getUuid());
        values.put("hash", media.getHash());
        values.put("created_at", media.getCreatedAt());
        values.put("owner_id", media.getOwnerId());
        values.put("type", media.getType());
        values.put("url", media.getUrl());
        values.put("filename", media.getFilename());
        // ContentValues.put replaces an earlier value for the same key, so when an owner object is
        // present its uuid overrides the ownerId stored just above.
        if (media.getOwner() != null) {
            values.put("owner_id", media.getOwner().getUuid());
        }
        return db.insert("medias", null, values);
    }

    /**
     * Both objects must already carry their local ids, because the ids are copied straight into
     * the link row without any check.
     */
    public synchronized long addEventMedia(Event event, Media media) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("event_id", event.getId());
        values.put("media_id", media.getId());
        return db.insert("event_medias", null, values);
    }

    /**
     * Unlinks the media with this uuid from the event by local event id. The media row itself
     * remains.
     */
    public synchronized void deleteEventMedia(Event event, String mediaUUID) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from event_medias where event_id=" + event.getId() + " and media_id in ( select id from medias where uuid=?)", new Object[]{String.valueOf(mediaUUID)});
    }

    /**
     * An empty or null uuid or cover is not written at all, so the column stays NULL. That is how
     * a newly created event shows up in getNotSentUserEvents.
     */
    public synchronized long addEvent(User user, Event event) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        if (event.getUuid() != null && !"".equals(event.getUuid())) {
            values.put("uuid", event.getUuid());
        }
        if (event.getCover() != null && !"".equals(event.getCover())) {
            values.put("cover", event.getCover());
        }
        values.put("title", event.getTitle());
        values.put("created_at", event.getCreatedAt());
        values.put("updated_at", event.getUpdatedAt());
        values.put("owner_id", event.getOwnerId());
        values.put("short_id", event.getShortId());
        long id = db.insert("events", null, values);
        // The id is stored on the event before the links are written, because addUserEvents and
        // addMember read event.getId(). A failed insert returns -1 and adds no links.
        if (id > 0) {
            event.setId(id);
            addUserEvents(user, event);
            addMembers(event);
        }
        return id;
    }

    /**
     * Inserts the link without checking for duplicates. It is only called from addEvent, right
     * after a new event row is created.
     */
    private synchronized void addUserEvents(User user, Event event) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("user_id", user.getUuid());
        values.put("event_id", event.getId());
        db.insert("user_events", null, values);
    }

    /**
     * Each member's user row is inserted only if its uuid is not stored yet, since a second insert
     * would fail on the primary key. The membership link is then added through addMember, which
     * skips existing pairs. A null member list does nothing.
     */
    private synchronized void addMembers(Event event) {
        if (event.getMembers() != null) {
            for (User m : event.getMembers()) {
                if (!doesRowExists("users", "uuid", m.getUuid())) {
                    addUser(m);
                }
                addMember(event, m);
            }
        }
    }

    /**
     * Checks first so that each (event, user) pair is stored once. The event must already have its
     * local id.
     */
    public synchronized void addMember(Event event, User user) {
        if (!doesRowExists("members", "event_id", event.getId(), "user_id", user.getUuid())) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("event_id", event.getId());
            values.put("user_id", user.getUuid());
            db.insert("members", null, values);
        }
    }

    /**
     * Returns every user linked to the event's local id, read by position like getFriends. The
     * user argument is not used in the query.
     */
    public synchronized List<User> getMembers(User user, Event event) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from users where uuid in (select user_id from members where event_id = " + event.getId() + ")", null);
        List<User> members = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                User member = new User();
                member.setUuid(cursor.getString(0));
                member.setAuth_token(cursor.getString(1));
                member.setAuth_token_expiry(cursor.getString(2));
                member.setCreatedAt(cursor.getString(3));
                member.setFacebook_id(cursor.getString(4));
                member.setFacebook_name(cursor.getString(5));
                member.setFirstname(cursor.getString(6));
                member.setLastname(cursor.getString(7));
                member.setPicture(cursor.getString(8));
                members.add(member);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return members;
    }

    /**
     * New media (uuid not stored yet) are inserted and given the returned id. For media already
     * stored, the object's own id is used as is, so it must already hold the local id. The link is
     * added only if it is missing.
     */
    private synchronized void addEventMedias(Event event) {
        if (event.getMedias() != null) {
            for (Media m : event.getMedias()) {
                if (!doesRowExists("medias", "uuid", m.getUuid())) {
                    m.setId(addMedia(m));
                }
                if (!doesRowExists("event_medias", "event_id", event.getId(), "media_id", m.getId())) {
                    SQLiteDatabase db = this.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("event_id", event.getId());
                    values.put("media_id", m.getId());
                    db.insert("event_medias", null, values);
                }
            }
        }
    }

    /**
     * Stores the revision under the given user's uuid. type is put twice with the same value, so a
     * single column is written.
     */
    public synchronized long addRevision(User user, Revision revision) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("hash", revision.getHash());
        values.put("created_at", revision.getCreated_at());
        values.put("action", revision.getAction());
        values.put("type", revision.getType());
        values.put("owner_id", user.getUuid());
        values.put("type", revision.getType());
        return db.insert("revisions", null, values);
    }

    /**
     * Returns this owner's invites for one numeric event that still have an empty or NULL uuid.
     * The event field is set from the argument rather than read from the row.
     */
    public synchronized List<Invite> getUnsentInvites(User user, long eventId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from invites where (uuid='' or uuid is null) and event = " + eventId + " and owner_id = ?", new String[]{String.valueOf(user.getUuid())});
        List<Invite> invites = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Invite invite = new Invite();
                invite.setId(cursor.getLong(cursor.getColumnIndex("id")));
                invite.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
                invite.setOwner(cursor.getString(cursor.getColumnIndex("owner_id")));
                invite.setReceiver(cursor.getString(cursor.getColumnIndex("receiver_id")));
                invite.setEvent(eventId);
                invite.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
                invite.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                invites.add(invite);
            }
        }
        if(cursor != null) {
            cursor.close();
        }
        return invites;
    }

    /**
     * Returns the distinct user uuids that liked the media, matched by the media's local id.
     */
    public Set<String> getLikes(Media media) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select distinct( user_id ) from likes where (media_id == " + media.getId() + ")", null);
        Set<String> ids = new HashSet<>();
        if( cursor != null ) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        }
        cursor.close();
        return ids;
    }

    /**
     * Reads every queued like. media_id is read as a string, which fits removeLikeToUpdate(String,
     * String) for clearing each entry after it is handled.
     */
    public List<Like> getLikesToUpdate() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select media_id,  user_id from likesToUpdate", null);
        List<Like> likes = new ArrayList<>();
        if( cursor!= null ) {
            while (cursor.moveToNext()) {
                Like l = new Like();
                l.setMediaId(cursor.getString(0));
                l.setUserId(cursor.getString(1));
                likes.add(l);
            }
        }
        if( cursor != null ) {
            cursor.close();
        }
        return likes;
    }



    /**
     * Returns only uuid, facebookId and facebookName for each liker. getLikeUsers returns the same
     * users with more fields filled.
     */
    public List<User> getLikedUser(Media media) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select uuid, facebookId, facebookName from users where uuid in ( select distinct( user_id ) from likes where (media_id == " + media.getId() + " ))", null);
        List<User> users = new ArrayList<>();
        if( cursor != null ) {
            while (cursor.moveToNext()) {
                User user = new User();
                user.setUuid(cursor.getString(0));
                user.setFacebook_id(cursor.getString(1));
                user.setFacebook_name(cursor.getString(2));
                users.add(user);
            }
        }
        if( cursor != null ) {
            cursor.close();
        }
        return users;

    }

    /**
     * Sorts by the created_at text, so the order is chronological only if the stored strings sort
     * that way, as a fixed-width ISO format does.
     */
    public synchronized List<Comment> getComments(Media media) {
        SQLiteDatabase db =this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from comments where (media_id = " + media.getId() + ") order by created_at", null);
        List<Comment> comms = new ArrayList<>();
        if( cursor != null ) {
            while (cursor.moveToNext()) {
                Comment comm = new Comment();
                comm.setId(cursor.getLong(cursor.getColumnIndex("id")));
                comm.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
                comm.setEventId(cursor.getString(cursor.getColumnIndex("event_id")));
                comm.setMedia_id(cursor.getLong(cursor.getColumnIndex("media_id")));
                comm.setUser_id(cursor.getString(cursor.getColumnIndex("user_id")));
                comm.setUsername(cursor.getString(cursor.getColumnIndex("username")));
                comm.setImage(cursor.getString(cursor.getColumnIndex("image")));
                comm.setText(cursor.getString(cursor.getColumnIndex("text")));
                comm.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                comm.setUpdatedAt(cursor.getString(cursor.getColumnIndex("updated_at")));
                comms.add(comm);
            }
        }
        if( cursor != null ) {
            cursor.close();
        }
        return comms;
    }

    /**
     * Returns null when no comment has this uuid. If several share it, the first row is returned.
     */
    public synchronized Comment findComment(String uuid) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from comments where uuid = ?", new String[]{String.valueOf(uuid)});
        Comment comm = null;
        if( cursor != null && cursor.moveToNext()) {
            comm = new Comment();
            comm.setId(cursor.getLong(cursor.getColumnIndex("id")));
            comm.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
            comm.setEventId(cursor.getString(cursor.getColumnIndex("event_id")));
            comm.setMedia_id(cursor.getLong(cursor.getColumnIndex("media_id")));
            comm.setUser_id(cursor.getString(cursor.getColumnIndex("user_id")));
            comm.setUsername(cursor.getString(cursor.getColumnIndex("username")));
            comm.setImage(cursor.getString(cursor.getColumnIndex("image")));
            comm.setText(cursor.getString(cursor.getColumnIndex("text")));
            comm.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
            comm.setUpdatedAt(cursor.getString(cursor.getColumnIndex("updated_at")));
            cursor.close();
        } else if ( cursor != null){
            cursor.close();
        }
        return comm;
    }

    /**
     * Returns the user rows of everyone who commented on the media, read by column name. Users not
     * stored in users are left out.
     */
    public synchronized List<User> getCommentsUsers(Media media) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from users where uuid in ( select distinct user_id from comments where (media_id == " + media.getId() + ") order by created_at )", null);
        List<User> users = new ArrayList<>();
        if( cursor != null ) {
            while (cursor.moveToNext()) {
                User user = new User();
                user.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
                user.setFacebook_id(cursor.getString(cursor.getColumnIndex("facebookId")));
                user.setFacebook_name(cursor.getString(cursor.getColumnIndex("facebookName")));
                user.setFirstname(cursor.getString(cursor.getColumnIndex("firstname")));
                user.setLastname(cursor.getString(cursor.getColumnIndex("lastname")));
                user.setPicture(cursor.getString(cursor.getColumnIndex("picture")));
                users.add(user);
            }
        }
        if( cursor != null ) {
            cursor.close();
        }
        return users;
    }

    /**
     * Same users as getLikedUser, with names and picture filled as well.
     */
    public synchronized List<User> getLikeUsers(Media media) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from users where uuid in ( select distinct user_id from likes where (media_id == " + media.getId() + "))", null);
        List<User> users = new ArrayList<>();
        if( cursor != null ) {
            while (cursor.moveToNext()) {
                User user = new User();
                user.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
                user.setFacebook_id(cursor.getString(cursor.getColumnIndex("facebookId")));
                user.setFacebook_name(cursor.getString(cursor.getColumnIndex("facebookName")));
                user.setFirstname(cursor.getString(cursor.getColumnIndex("firstname")));
                user.setLastname(cursor.getString(cursor.getColumnIndex("lastname")));
                user.setPicture(cursor.getString(cursor.getColumnIndex("picture")));
                users.add(user);
            }
        }
        if( cursor != null ) {
            cursor.close();
        }
        return users;
    }


    /**
     * Counts all comments on the media, including those that still lack a uuid.
     */
    public synchronized int getCommentsNb(Media media) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select count(*) from comments where (media_id == " + media.getId() + ")", null);
        int nb = 0;
        if (cursor != null && cursor.moveToNext()) {
            nb = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return nb;
    }


    /**
     * Returns every comment whose uuid is empty or NULL, across all media.
     */
    public synchronized List<Comment> getUnsyncComments() {
        SQLiteDatabase db =this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from comments where (uuid == '' or uuid is null)", null);
        List<Comment> comms = new ArrayList<>();
        if( cursor != null ) {
            while (cursor.moveToNext()) {
                Comment comm = new Comment();
                comm.setId(cursor.getLong(cursor.getColumnIndex("id")));
                comm.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
                comm.setEventId(cursor.getString(cursor.getColumnIndex("event_id")));
                comm.setMedia_id(cursor.getLong(cursor.getColumnIndex("media_id")));
                comm.setUser_id(cursor.getString(cursor.getColumnIndex("user_id")));
                comm.setUsername(cursor.getString(cursor.getColumnIndex("username")));
                comm.setImage(cursor.getString(cursor.getColumnIndex("image")));
                comm.setText(cursor.getString(cursor.getColumnIndex("text")));
                comm.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                comm.setUpdatedAt(cursor.getString(cursor.getColumnIndex("updated_at")));
                comms.add(comm);
            }
        }
        if( cursor != null ) {
            cursor.close();
        }
        return comms;
    }

    /**
     * Invites of this owner with status 1. The status values are used only as these literals in
     * this class.
     */
    public synchronized List<Invite> getPendingInvites(User user) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from invites where status = 1 and owner_id = ?", new String[]{String.valueOf(user.getUuid())});
        List<Invite> invites = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Invite invite = new Invite();
                invite.setId(cursor.getLong(cursor.getColumnIndex("id")));
                invite.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
                invite.setOwner(cursor.getString(cursor.getColumnIndex("owner_id")));
                invite.setReceiver(cursor.getString(cursor.getColumnIndex("receiver_id")));
                invite.setEvent(cursor.getLong(cursor.getColumnIndex("event")));
                invite.setEventId(cursor.getString(cursor.getColumnIndex("event_id")));
                invite.setSender_id(cursor.getString(cursor.getColumnIndex("sender_id")));
                invite.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
                invite.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                invites.add(invite);
            }
        }
        if( cursor != null) {
            cursor.close();
        }
        return invites;
    }

    /**
     * Invites of this owner with status 2 or 3. Unlike the status 1 read, sender_id is not copied.
     */
    public synchronized List<Invite> getAnsweredInvites(User user) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from invites where ( status = 2 or status = 3 ) and owner_id = ?", new String[]{String.valueOf(user.getUuid())});
        List<Invite> invites = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Invite invite = new Invite();
                invite.setId(cursor.getLong(cursor.getColumnIndex("id")));
                invite.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
                invite.setOwner(cursor.getString(cursor.getColumnIndex("owner_id")));
                invite.setReceiver(cursor.getString(cursor.getColumnIndex("receiver_id")));
                invite.setEvent(cursor.getLong(cursor.getColumnIndex("event")));
                invite.setEventId(cursor.getString(cursor.getColumnIndex("event_id")));
                invite.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
                invite.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                invites.add(invite);
            }
        }
        if( cursor != null) {
            cursor.close();
        }
        return invites;
    }

    /**
     * Returns the distinct numeric event values that still have unsent invites for this owner.
     * Each value can be passed to getUnsentInvites to get that event's invites.
     */
    public synchronized Set<Long> getUnsentInvitesEvents(User user) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select distinct event from invites where (uuid='' or uuid is null) and owner_id =?", new String[]{String.valueOf(user.getUuid())});
        Set<Long> ids = new HashSet<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        }
        if( cursor != null) {
            cursor.close();
        }
        return ids;
    }

    /**
     * An empty or null uuid is not written, so the row stays NULL and is picked up by the unsent
     * queries. The returned id, including -1 on failure, is stored on the invite.
     */
    public synchronized long addInvite(Invite invite) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        if(invite.getUuid() != null && !invite.getUuid().equals("") ) {
            values.put("uuid", invite.getUuid());
        }
        values.put("owner_id", invite.getOwner());
        values.put("receiver_id", invite.getReceiver());
        values.put("event", invite.getEvent());
        values.put("event_id", invite.getEventId());
        values.put("sender_id", invite.getSender_id());
        values.put("status", invite.getStatus());
        values.put("title", invite.getTitle());
        long id = db.insert("invites", null, values);
        invite.setId(id);
        return id;
    }

    /**
     * Writes only uuid and status, matched by the local id. Storing a uuid takes the invite out of
     * the unsent queries.
     */
    public synchronized void updateInvite(Invite invite) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uuid", invite.getUuid());
        values.put("status", invite.getStatus());
        db.update("invites", values, "id = " + invite.getId(), null);
    }

    public synchronized void deleteInvite(Invite invite) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from invites where id=" + invite.getId());
    }

    /**
     * Queues the object's id, uuid and type. Nothing prevents the same triple from being queued
     * twice.
     */
    public void addItemToDelete(CRObject object) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", object.getId());
        values.put("uuid", object.getUuid());
        values.put("type", object.getType());
        db.insert("to_delete", null, values);
    }

    /**
     * Reads rows by position in the table's column order (id, uuid, type) into plain CRObjects.
     */
    public List<CRObject> getItemsToDelete() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from to_delete", null);
        List<CRObject> objects = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                CRObject item = new CRObject();
                item.setId(cursor.getLong(0));
                item.setUuid(cursor.getString(1));
                item.setType(cursor.getInt(2));
                objects.add(item);
            }
        }
        if( cursor != null) {
            cursor.close();
        }
        return objects;
    }

    /**
     * Matches on all three columns, so every duplicate of the same triple is removed at once.
     */
    public void removeItemToDelete(CRObject object) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from to_delete where id=" + object.getId() + " and uuid=? and type = " + object.getType(), new Object[]{String.valueOf(object.getUuid())});
    }

    /**
     * Deletes every likes row for this media and user, so duplicates from addLike are cleared
     * together.
     */
    public void removeLike(Media media, User user) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from likes where media_id=" + media.getId() + " and user_id=?", new Object[]{String.valueOf(user.getUuid())});
    }

    public void removeLikeToUpdate(Media media, User user) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from likesToUpdate where media_id=" + media.getId() + " and user_id=?", new Object[]{String.valueOf(user.getUuid())});
    }


    /**
     * Both values are bound as text, so it can take the string media_id values produced by
     * getLikesToUpdate.
     */
    public void removeLikeToUpdate(String mediaId, String userId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from likesToUpdate where media_id=? and user_id=?", new Object[]{String.valueOf(mediaId), String.valueOf(userId)});
    }

    /**
     * Deletes by local id, which is only known for rows created through addComment or loaded from
     * this table.
     */
    public void removeComment(Comment comm) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from comments where id=" + comm.getId());
    }

    /**
     * Deletes by server uuid, for comments known by uuid alone.
     */
    public void removeCommentUuid(Comment comm){
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from comments where uuid=?", new Object[]{String.valueOf(comm.getUuid())});
    }

    /**
     * Wraps the uuid in a temporary User so it can reuse the User-based delete.
     */
    public void removeLike(Media media, String userUuid) {
        final User user = new User();
        user.setUuid(userUuid);
        removeLike(media, user);
    }

    /**
     * Same shape as addItemToDelete but writes to the update queue.
     */
    public void addItemToUpdate(CRObject object) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", object.getId());
        values.put("uuid", object.getUuid());
        values.put("type", object.getType());
        db.insert("to_update", null, values);
    }

    /**
     * Reads rows by position (id, uuid, type), like getItemsToDelete.
     */
    public List<CRObject> getItemsToUpdate() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from to_update", null);
        List<CRObject> objects = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                CRObject item = new CRObject();
                item.setId(cursor.getLong(0));
                item.setUuid(cursor.getString(1));
                item.setType(cursor.getInt(2));
                objects.add(item);
            }
        }
        if( cursor != null) {
            cursor.close();
        }
        return objects;
    }

    /**
     * Matches on all three columns, like removeItemToDelete.
     */
    public void removeItemToUpdate(CRObject object) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from to_update where id=" + object.getId() + " and uuid=? and type = " + object.getType(), new Object[]{String.valueOf(object.getUuid())});
    }

    /**
     * Stores a path; no duplicate check is made.
     */
    public synchronized long addPendingMedia(String url) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uri", url);
        return db.insert("pending_medias", null, values);
    }

    public synchronized List<String> getPendingMedia() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select uri from pending_medias", null);
        List<String> pendingMedias = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                pendingMedias.add(cursor.getString(0));
            }
        }
        if(cursor != null){
            cursor.close();
        }
        return pendingMedias;
    }

    /**
     * Treats each stored uri as a file path and drops the entries whose file no longer exists, so
     * pending entries only point at files still on disk.
     */
    private synchronized void cleanPendingMedias() {
        List<String> pendingMedias = getPendingMedia();
        for( String uri : pendingMedias) {
            File f = new File(uri);
            if(!f.exists()) {
                removePendingMedia(uri);
            }
        }
    }

    /**
     * Cleans out entries for missing files first, so the count only includes files that are still
     * present. The count query always returns one row.
     */
    public synchronized boolean hasPendingMedia() {
        cleanPendingMedias();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select count(*) from pending_medias", null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count > 0;
    }

    /**
     * Empties the whole pending queue.
     */
    public synchronized void removePendingMedia() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from pending_medias");
    }

    /**
     * Removes every entry with exactly this uri.
     */
    public synchronized void removePendingMedia(String uri) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from pending_medias where uri=?", new Object[]{String.valueOf(uri)});
    }

    /**
     * Removes every media row whose uuid is empty or NULL, the same set getNotSentMedia returns.
     */
    public synchronized void deleteUnsentMedia() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from medias where (uuid='' or uuid is null)");
    }

    /**
     * Removes the database file through Context.deleteDatabase, with a log line first.
     */
    public synchronized void deleteAll(Context context) {
        Logger.l("*** *** DROPPING DATABASE *** ***");
        context.deleteDatabase(DB_NAME);
    }

    /**
     * Clears the whole invites table. The context argument is not used.
     */
    public synchronized void deleteInvites(Context context) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from invites");
    }

    /**
     * Copies the database file byte for byte to a .bak file beside it. It may throw IOException,
     * for example when the source file is missing.
     */
    public static void backupDatabase() throws IOException {
        // The folder is written out in full from the app's package name, so it must match the path
        // where the helper actually stores DB_NAME.
        final String inFileName = "/data/data/io.crossroad.app/databases/" + DB_NAME;
        File dbFile = new File(inFileName);
        FileInputStream fis = new FileInputStream(dbFile);
        // The backup stays in the app's private databases folder, out of other apps' reach
        String outFileName = inFileName + ".bak";
        OutputStream output = null;
        try {
            output = new FileOutputStream(outFileName);
            // Transfer bytes from the input file to the output file
            byte[] buffer = new byte[1024];
            int length;
            // FileInputStream.read returns -1 at the end of the file, which ends the loop. Each
            // pass writes only the bytes read, so a short final chunk is copied exactly.
            while ((length = fis.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
            output.flush();
        } finally {
            // Close the streams
            if (output != null) {
                output.close();
            }
            fis.close();
        }

    }
}
