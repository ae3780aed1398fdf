/*
 * Pushes local changes from the device database to a remote HTTP API and pulls remote changes
 * back, as one singleton that shares a context, auth token, database helper and a few counters
 * across calls. sync runs the whole pass in a fixed order: friends, incoming and answered invites,
 * unsent events, comments and likes, queued deletions and updates, new events, unsent media, each
 * event's revision timeline, and finally outgoing invites. Timeline revisions go through
 * applyRevision, which sends each one to a media, like or comment handler that writes rows and
 * records the revision hash. Each network step catches its own exceptions, so one failing request
 * does not stop the rest of the pass. At the end a single content-resolver notification tells
 * observers to refresh, on a "harsh" URI if anything was deleted during the pass and on a "smooth"
 * URI otherwise.
 */
package io.crossroad.app.service;

import android.content.Context;
import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import io.crossroad.app.dao.NetworkHelper;
import io.crossroad.app.dao.WebResponse;
import io.crossroad.app.managers.StorageManager;
import io.crossroad.app.model.CRObject;
import io.crossroad.app.model.Comment;
import io.crossroad.app.model.Event;
import io.crossroad.app.model.EventCreation;
import io.crossroad.app.model.Invite;
import io.crossroad.app.model.Like;
import io.crossroad.app.model.Media;
import io.crossroad.app.model.Revision;
import io.crossroad.app.model.User;
import io.crossroad.app.model.local.EventUpload;
import io.crossroad.app.model.local.InviteUpdate;
import io.crossroad.app.model.local.InviteUpload;
import io.crossroad.app.model.local.Upload;
import io.crossroad.app.model.local.UploadCreationTicket;
import io.crossroad.app.utils.Constants;
import io.crossroad.app.utils.ImageCache;
import io.crossroad.app.utils.Logger;
import io.crossroad.app.utils.helpers.DBHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * Lazily created singleton; methods that use _dbHelper or _token need init, sync or one of the
 * public entry points that load them to have run first.
 */
public class SyncHeper {

    /**
     * Used by getNewEvents, handleMedia and syncEvent to reach the content resolver and the
     * Notifier; it is replaced on every sync and init.
     */
    private Context _context;
    private DBHelper _dbHelper;
    private static SyncHeper _instance;
    /**
     * Auth token sent with most requests; the public entry points reload it from StorageManager
     * when it is null or empty.
     */
    private String _token;
    /**
     * Set to true by media-deletion revisions and by local event deletions, reset at the start of
     * sync, and read at the end of sync to pick the observer URI.
     */
    private boolean _harshObserver;
    /**
     * Static flags read by handleLike, handleComment and syncEvent; sync recomputes NOTIFY_MEDIA
     * on each run, and no shown code sets the other two.
     */
    public static boolean NOTIFY_LIKES = false;
    public static boolean NOTIFY_COMMENTS = false;
    public static boolean NOTIFY_MEDIA = false;
    /**
     * Count of media added for the event syncEvent is currently processing; handleMedia increments
     * it and syncEvent resets it per event.
     */
    private int _mediaCount;

    private SyncHeper() {

    }

    /**
     * Creates the instance on first call and returns the same one afterwards; the instance holds
     * no context or token until init or sync sets them.
     */
    public static SyncHeper getInstance() {
        if(_instance == null) {
            _instance = new SyncHeper();
        }
        return _instance;
    }

    /**
     * Loads the token and database helper for the given context and returns this, so a caller can
     * chain a call right after getInstance().init(context).
     */
    public SyncHeper init(final Context context) {
        _context = context;
        _token = StorageManager.getInstance().getAuthToken(context);
        _dbHelper = DBHelper.getInstance(context);
        return this;
    }

    /**
     * Runs only when a user is logged in; otherwise nothing is sent, fetched or notified.
     */
    synchronized public void sync(final Context context) {
        _context = context;
        // Only deletions made during this run can switch the final notification to the harsh URI.
        _harshObserver = false;

        if(StorageManager.getInstance().isUserLogged(context)) {
            _token = StorageManager.getInstance().getAuthToken(context);
            _dbHelper = DBHelper.getInstance(context);
            User user = StorageManager.getInstance().getUser(context);

            // Media notifications are on only if the user already had at least one event before
            // this pass. For example, with 0 stored events NOTIFY_MEDIA is false, so events first
            // fetched by getNewEvents below produce no media notifications in this run, because
            // the flag is not recomputed.
            NOTIFY_MEDIA = (_dbHelper.getUserEventsNumber(user) > 0);

            Logger.e("=======> Service start");

            // Check for new friends
            updateFriends(context, user);

            // Check for new invites
            syncNewInvites(context, user);
            // Runs after syncNewInvites, so the answers sent here come from rows that were already
            // stored before this pass.
            syncAsweredInvites(context, user);

            // Send created events
            syncUnsentEvents(user);

            // Send comments and likes
            syncUnsentComments();
            // Both steps push local state only; the matching remote revisions come back later
            // through syncEvent.
            syncUnsentLikes();

            // Delete deleted events and medias from CrossRoad
            deleteCrossRoadObjects(user);

            // Update crossroad medias and events
            updateCrossRoadObjects(user);

            // Retrieve new user events
            getNewEvents(user);

            // Send created medias
            syncUnsentMedias(context, user);

            // Refresh events
            List<Event> events = DBHelper.getInstance(context).getUserEvents(user);
            Logger.e("-=- Synchronizing events revisions");
            // Fetches every stored event's timeline, including events that getNewEvents just
            // inserted.
            for (Event e : events) {
                syncEvent(user, e);
            }

            // Runs last, so events that syncUnsentEvents sent in this pass now have the uuid that
            // syncUnsentInvites requires.
            syncUnsentInvites(context, user);

            // Exactly one of the two URIs is notified per logged-in pass.
            if(_harshObserver) {
                context.getContentResolver().notifyChange(DBHelper.DB_HARSH_OBSERVER_URI, null);
            }
            else {
                context.getContentResolver().notifyChange(DBHelper.DB_SMOOTH_OBSERVER_URI, null);
            }
        }
    }

    /**
     * updateEvent runs whether or not sendEvent succeeded; when the send fails, the event keeps
     * its old uuid, so the row is saved unchanged.
     */
    synchronized public void syncUnsentEvents(final User user) {
        List<Event> unsentEvents = _dbHelper.getNotSentUserEvents(user);
        Logger.e("-=- Sending created events");
        for(Event e : unsentEvents) {
            Logger.l("     * Sending event: " + e.getTitle());
            sendEvent(e);
            _dbHelper.updateEvent(e);
        }
    }

    /**
     * Sends a single event outside the full sync and returns true only when the server reply
     * parsed into an object, in which case the new uuid is saved.
     */
    synchronized public boolean syncUnsentEvent(Context context, Event e) {
        if(_token == null || "".equals(_token)){
            _token = StorageManager.getInstance().getAuthToken(context);
        }

        // The helper is taken from the given context each time, so this works even when init was
        // never called.
        _dbHelper = DBHelper.getInstance(context);

        boolean sent = false;
        Logger.l("     * Sending event: " + e.getTitle());
        if(sendEvent(e)) {
            _dbHelper.updateEvent(e);
            sent = true;
        }

        return sent;
    }

    /**
     * Media without a URI, or whose event cannot be found, are skipped in this pass.
     */
    private void syncUnsentMedias(final Context context, final User user) {
        List<Media> notSentMedia = _dbHelper.getNotSentMedia();
        Logger.e("-=- Sending created medias");
        for(Media m : notSentMedia) {
            if (m.hasUri()) {
                Logger.l("     * Sending media: " + m.getFilename());
                Event event = DBHelper.getInstance(context).getEventMedia(m);
                if (event != null) {
                    sendMedia(user, event, m);
                }
            }
        }
    }

    /**
     * Comments whose media row cannot be found are skipped, since the post URL needs the media
     * uuid.
     */
    private void syncUnsentComments() {
        List<Comment> comms = _dbHelper.getUnsyncComments();
        Logger.e("-=- Sending created comments");
        for(Comment comm : comms) {
            Media media = _dbHelper.getMedia(comm.getMedia_id());
            if (media != null) {
                sendComment(media, comm);
            }
        }
    }

    /**
     * Each pending like is sent as a PUT with an empty body and is removed from the local queue
     * only when the reply code is OK; a failure leaves it queued.
     */
    private void syncUnsentLikes() {
        List<Like> likes = _dbHelper.getLikesToUpdate();
        Logger.e("-=- Sending likes");

        for(Like like : likes) {
            try {
                String uuid = _dbHelper.getMediaUuid(like.getMediaId());
                // The like URL needs the media uuid, which is looked up from the like's local
                // media id.
                WebResponse response = new NetworkHelper().executeWebPut(Constants.getLikesUrl(uuid), "", _token);
                if(response.isCodeOk()) {
                    _dbHelper.removeLikeToUpdate(like.getMediaId(), like.getUserId());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the waiting invites, parses them as a list, and stores the ones that pass the status
     * and duplicate checks below for the current user.
     */
    synchronized public void syncNewInvites(final Context context, final User user) {
        if(_token == null || "".equals(_token)){
            _token = StorageManager.getInstance().getAuthToken(context);
        }
        _dbHelper = DBHelper.getInstance(context);
        NetworkHelper netHelp = new NetworkHelper();
        try {
            Logger.e("-=- Retrieving new invites");
            WebResponse response = netHelp.executeWebRequest("https://api.eventshare.example/me/invites/waiting", _token);
            Logger.e(response.getData());
            Gson gson = new Gson();
            // Gson returns null for an empty body, which the null check below covers.
            List<Invite> invites = gson.fromJson(response.getData(),
                    new TypeToken<Collection<Invite>>(){}.getType());
            if(invites != null) {
                for (Invite i : invites) {
                    // Skip invites with status 2 or 3 and those already stored
                    if(i.getStatus() != 2 && i.getStatus() != 3 &&
                            !_dbHelper.doesRowExists("invites", "uuid", i.getUuid()))
                    {
                        // Stamps the invite with the current user's uuid before storing it.
                        i.setOwner(user.getUuid());
                        _dbHelper.addInvite(i);
                        Logger.e("    * Added invite to " + i.getTitle());
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the status of each answered invite and deletes the local row once the server accepts
     * it or answers 403.
     */
    synchronized public void syncAsweredInvites(final Context context, final User user) {
        if(_token == null || "".equals(_token)){
            _token = StorageManager.getInstance().getAuthToken(context);
        }
        _dbHelper = DBHelper.getInstance(context);
        List<Invite> invites = _dbHelper.getAnsweredInvites(user);
        Logger.e("-=- Sending invite answers");
        for (Invite i: invites) {
            // Invites this user sends are stored with status 2 too, without a uuid until sent.
            if (i.getUuid() == null || "".equals(i.getUuid())) {
                continue;
            }
            InviteUpdate update = new InviteUpdate();
            update.setUuid(i.getUuid());
            // The status is sent as a string, so status 1 goes out as "1".
            update.setStatus("" + i.getStatus());
            try {
                WebResponse response = new NetworkHelper().executeWebPut("https://api.eventshare.example/me/invites", new Gson().toJson(update, InviteUpdate.class), _token);
                Logger.e(response.getData());
                // Codes are compared as strings; any other code, or an exception, keeps the invite
                // so it is sent again on the next pass.
                if (response.getCode().equals("200") || response.getCode().equals("403")) {
                    _dbHelper.deleteInvite(i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the friend list and, for each friend not yet linked to the user, stores the friend's
     * user row if it is missing and then the friendship row.
     */
    private void updateFriends(final Context context, final User user) {
        NetworkHelper netHelp = new NetworkHelper();
        try {
            Logger.e("-=- Updating friends");
            WebResponse response = netHelp.executeWebRequest("https://api.eventshare.example/me/friends/", _token);
            List<User> users = (new Gson()).fromJson(response.getData().toString(),
                    new TypeToken<Collection<User>>(){}.getType());
            // With no user or an empty reply nothing is stored.
            if(user != null && users != null) {
                for (User friend : users) {
                    // An existing friendship is skipped entirely, and the user row is added only
                    // when absent, so a friend already known from another source is not inserted
                    // twice.
                    if(!DBHelper.getInstance(context).doesRowExists("friends", "user_id", user.getUuid(), "friend_id", friend.getUuid())) {
                        if(!DBHelper.getInstance(context).doesRowExists("users", "uuid", friend.getUuid())) {
                            DBHelper.getInstance(context).addUser(friend);
                        }
                        DBHelper.getInstance(context).addFriend(user, friend);
                        Logger.e("    * Added " + friend.getFacebook_name());
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Groups unsent invites by event and sends one POST per event, deleting local invites that the
     * reply confirms.
     */
    synchronized public void syncUnsentInvites(final Context context, final User user) {
        if(_token == null || "".equals(_token)){
            _token = StorageManager.getInstance().getAuthToken(context);
        }
        _dbHelper = DBHelper.getInstance(context);
        // Get list of events to send invites
        Set<Long> eventIds = _dbHelper.getUnsentInvitesEvents(user);
        Logger.e("-=- Sending created invites");
        for(Long id : eventIds) {
            Event event = _dbHelper.getEvent(id);
            // Events without a uuid are skipped because each invite carries the event uuid; their
            // invites stay for a later pass.
            if(event != null && event.getUuid() != null && !"".equals(event.getUuid())) {
                // Get invites for corresponding event
                List<Invite> invites = _dbHelper.getUnsentInvites(user, id);
                List<InviteUpload> invitesUpload = new ArrayList<InviteUpload>();
                Map<String, Invite> inviteMap = new HashMap<String, Invite>();
                int count = 0;
                for(Invite i : invites) {
                    InviteUpload up = new InviteUpload();
                    up.setEvent(event.getUuid());
                    up.setReceiver(i.getReceiver());
                    // Invites are numbered 1 to n so that reply entries can be matched back. For
                    // example, three invites get related values 1, 2 and 3, stored in inviteMap
                    // under keys "1", "2" and "3".
                    up.setRelated(count + 1);
                    up.setTitle(event.getTitle());
                    invitesUpload.add(up);
                    inviteMap.put("" + (count + 1), i);
                    count++;
                }
                try {
                    WebResponse response = new NetworkHelper().executeWebPost("https://api.eventshare.example/invitation", invitesUpload, new TypeToken<Collection<InviteUpload>>(){}.getType(), _token);
                    Logger.l(response.getData());
                    List<InviteUpload> res = (new Gson()).fromJson(response.getData(), new TypeToken<Collection<InviteUpload>>(){}.getType());
                    // An error reply carries no list; its invites stay for the next sync.
                    if(res != null) {
                        for(InviteUpload up : res) {
                            // Only reply entries whose related value is a key of inviteMap cause a
                            // local delete; unmatched entries leave their invites in place.
                            if(inviteMap != null && inviteMap.containsKey(up.getRelated())) {
                                Invite i = inviteMap.get(up.getRelated());
                                _dbHelper.deleteInvite(i);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Fetches all of the user's events, inserts unknown ones with the user as a member, updates
     * known ones, and reconciles the member list of every event in the reply.
     */
    private void getNewEvents(final User user) {
        Logger.e("-=- Retrieving new events");
        // Uuids already stored, used to tell new events from known ones.
        Set<String> dbEventsUUID = _dbHelper.getUserEventsHash(user);
        NetworkHelper helper = new NetworkHelper();
        try {
            boolean added = false;
            WebResponse response = helper.executeWebRequest("https://api.eventshare.example/me/events/", _token);
            List<Event> events = (new Gson()).fromJson(response.getData(),
                    new TypeToken<Collection<Event>>(){}.getType());
            if(events != null && events.size() > 0) {
                for(Event e : events) {
                    if(!dbEventsUUID.contains(e.getUuid())) {
                        Logger.e("-=- Adding new event " + e.getTitle());
                        // The owner uuid is copied from the nested owner object when one is
                        // present.
                        if(e.getOwner() != null) {
                            e.setOwnerId(e.getOwner().getUuid());
                        }
                        _dbHelper.addEvent(user, e);
                        _dbHelper.addMember(e, user);
                        added = true;
                    }
                    else {
                        _dbHelper.updateEventWithUUID(e);
                        // Gives the parsed event its local row id so that syncEventMembers can
                        // work on it like a newly inserted one.
                        e.setId(_dbHelper.getEventId(e.getUuid()));
                    }
                    // Runs for both new and existing events.
                    syncEventMembers(e);
                }
            }
            // At most one smooth notification is sent here, however many events were added.
            if(added) {
                _context.getContentResolver().notifyChange(DBHelper.DB_SMOOTH_OBSERVER_URI, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Two-way diff between the server's member list and the stored member uuids. For example,
     * local {a, b} and server {b, c} add c and delete a, while b is left alone.
     */
    private void syncEventMembers(final Event event) {
        Set<String> members = _dbHelper.getMemberUUID(event);
        Set<String> membersSet = new HashSet<String>();
        for(User u : event.getMembers()) {
            if(!members.contains(u.getUuid())) {
                _dbHelper.addMember(event, u);
            }
            membersSet.add(u.getUuid());
        }
        for(String uuid : members) {
            if(!membersSet.contains(uuid)) {
                _dbHelper.deleteMember(event.getUuid(), uuid);
            }
        }
    }

    /**
     * Posts the event and counts the send as successful when the reply parses to a non-null
     * object; the returned uuid is set only on the in-memory event, so callers persist it with
     * updateEvent.
     */
    private boolean sendEvent(final Event event) {
        NetworkHelper helper = new NetworkHelper();
        EventCreation eventCreate = new EventCreation(event);
        try {
            WebResponse response = helper.executeWebPost("https://api.eventshare.example/event", eventCreate, EventCreation.class, _token);
            Logger.l(response.getData());

            CRObject newEvent = (new Gson()).fromJson(response.getData(), CRObject.class);
            if(newEvent != null){
                event.setUuid(newEvent.getUuid());
                Logger.l("Event sent");
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void sendMedia(final User user, final Event event, final Media media) {
        // The upload takes two steps: first a ticket request built from the media's size, format,
        // checksum and chunking, then a post of the returned Upload object to the same URL. The
        // second reply is a Revision whose target is the media's new uuid.
        UploadCreationTicket ticket = new UploadCreationTicket(media);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("event", event.getUuid()));
        nameValuePairs.add(new BasicNameValuePair("size", "" + ticket.getFilesize()));
        nameValuePairs.add(new BasicNameValuePair("format", "" + ticket.getMime()));
        nameValuePairs.add(new BasicNameValuePair("checksum", "" + ticket.getChecksum()));
        nameValuePairs.add(new BasicNameValuePair("chunked", "" + ticket.isChunked()));
        nameValuePairs.add(new BasicNameValuePair("created_at", "" + ticket.getCreated_at()));

        try {
            // Request an upload ticket
            WebResponse response = new NetworkHelper().executeWebPost("https://api.eventshare.example/upload/", nameValuePairs, _token);
            Logger.l(response.getData());
            // Parse Upload object from json
            Upload upload = (new Gson()).fromJson(response.getData(), Upload.class);
            // The reply is completed with the local filename and checksum before the content post.
            upload.setFilename(media.getFilename());
            upload.setChecksum(ticket.getChecksum());
            // Send content
            WebResponse uploadResponse = new NetworkHelper().executeWebPost("https://api.eventshare.example/upload/", upload, _token);
            Logger.l(uploadResponse.getData());
            Revision rev = (new Gson()).fromJson(uploadResponse.getData(), Revision.class);
            // Add revision and update media uuid
            _dbHelper.addRevision(user, rev);
            media.setUuid(rev.getTarget());
            _dbHelper.updateMedia(media);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the event's timeline, applies each revision whose hash is not already stored for the
     * user, and, when media notifications are on, issues one notification with the number of media
     * added.
     */
    synchronized public void syncEvent(final User user, final Event e) {
        NetworkHelper helper = new NetworkHelper();
        String url;
        try {
            // Retrieve new ones with hash
            if(e.hasHash()) {
                // handleMedia advances the event hash to the last applied media revision, so this
                // URL asks only for later revisions.
                url = Constants.getTimelineSinceUrl(e);
            }
            // Retrieve all revisions
            else {
                url = "https://api.eventshare.example/timeline/" + e.getUuid();
            }
            // Known hashes are read once before the loop, so duplicates within a single reply are
            // caught by the per-revision check in applyRevision.
            Set<String> hashes = _dbHelper.getRevisions(user);
            WebResponse response = helper.executeWebRequest(url, _token);
            List<Revision> revisions = (new Gson()).fromJson(response.getData(),
                    new TypeToken<Collection<Revision>>(){}.getType());

            // The count is reset per event. For example, 3 new media in one event give a single
            // notifMedia call with 3.
            if(NOTIFY_MEDIA) _mediaCount = 0;
            if(revisions != null) {
                for (Revision rev : revisions) {
                    if (!hashes.contains(rev.getHash())) {
                        applyRevision(user, e, rev);
                    }
                }
            }
            if(NOTIFY_MEDIA && _mediaCount > 0) {
                new Notifier().notifMedia(_context, _mediaCount, e);
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    synchronized private void sendComment(final Media media, final Comment comm) {
        NetworkHelper helper = new NetworkHelper();
        try {
            WebResponse response = helper.executeWebPost(Constants.getCommentsPostUrl(media.getUuid()), comm, Comment.class, _token);
            if(response.isCodeOk()) {
                Logger.e(response.getCode());
                Logger.e(response.getMessage());
                Logger.e(response.getData());
                Comment res = (new Gson()).fromJson(response.getData(), Comment.class);
                comm.setUuid(res.getUuid());
                _dbHelper.updateComment(media, comm);
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the handler's result. Revisions of any other type, or revisions already stored for
     * this user, return false and store nothing, and an exception thrown by a handler also yields
     * false.
     */
    synchronized private boolean applyRevision(User user, Event event, Revision rev) {
        // Check if revision didnt already happen ( at least in this platform )
        // to prevent double entries
        if (!_dbHelper.doesRowExists("revisions", "hash", rev.getHash(), "owner_id", user.getUuid())) {
            // Process revision
            try {
                switch (rev.getType()) {
                    // Media revision
                    case 0:
                        return handleMedia(user, event, rev);
                    // Like revision
                    case 6:
                        return handleLike(user, event, rev);
                    // Comment revision
                    case 5:
                        return handleComment(user, event, rev);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * For action 0, a revision whose media is not stored is only recorded and the method returns
     * false; when the media is known, the like and the revision are stored, and the owner is
     * notified when the media belongs to the current user. Action 1 removes the like if the media
     * is known and always records the revision, and any other action records nothing.
     */
    synchronized private boolean handleLike(User user, Event event, Revision rev) {
        Media media = _dbHelper.getMedia(rev.getTarget());
        switch (rev.getAction()) {
            case 0:
                try {
                    if (media == null) {
                        // Add revision
                        _dbHelper.addRevision(user, rev);
                    } else {
                        // Add like
                        _dbHelper.addLike(media.getId(), rev.getOwner());
                        _dbHelper.addRevision(user, rev);

                        // send notif
                        if (NOTIFY_LIKES && user.getUuid().equals(media.getOwnerId())) {
                            new Notifier().notifLike(_context, rev.getOwner(), event, media);
                        }
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                if (media != null) {
                    _dbHelper.removeLike(media, rev.getOwner());
                }
                _dbHelper.addRevision(user, rev);
                break;
        }
        return false;
    }

    /**
     * Sends a like and stores it locally when the reply code is OK; it returns true whenever no
     * exception occurs, even if the code was not OK.
     */
    synchronized private boolean like(User user, final Media media) {
        NetworkHelper helper = new NetworkHelper();
        try {
            WebResponse response = helper.executeWebPut(Constants.getLikesUrl(media.getUuid()), "", _token);
            if(response.isCodeOk()) _dbHelper.addLike(media, user);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Action 1 removes the comment by its id. Other actions fetch the comment when its media is
     * stored with a uuid: action 0 adds it if new, and action 2 updates it. A non-OK reply returns
     * false without recording the revision, so it is tried again on the next pass. Missing media
     * or a FileNotFoundException records the revision without changes, and all other paths return
     * true.
     */
    synchronized private boolean handleComment(User user, final Event event, final Revision rev) {
        try {
            if(rev.getAction() == 1){
                _dbHelper.removeCommentUuid(new Comment(rev.getMeta().getCommentId(), ""));
                _dbHelper.addRevision(user, rev);
            }
            else {
                Media media = _dbHelper.getMedia(rev.getTarget());
                if(media != null && media.getUuid() != null && !"".equals(media.getUuid())) {
                    WebResponse response = new NetworkHelper().executeWebRequest("https://api.eventshare.example/comment/" + rev.getMeta().getCommentId(), _token);

                    Logger.l(response.getData());
                    if(response.isCodeOk()) {
                        Comment comm = (new Gson()).fromJson(response.getData(), Comment.class);
                        if (rev.getAction() == 0) {
                            // A comment already stored, such as one this device posted, is not
                            // added again or notified.
                            if(!_dbHelper.doesRowExists("comments", "uuid", comm.getUuid())) {
                                Logger.e(comm.getText());
                                comm.setUserData();
                                comm.setMedia_id(media.getId());
                                _dbHelper.addComment(comm);

                                if (NOTIFY_COMMENTS)
                                    new Notifier().notifComment(_context, comm.getUserId(), event, comm);
                            }
                        }
                        else if (rev.getAction() == 2) {
                            _dbHelper.updateCommentUuid(media, comm);
                        }
                        _dbHelper.addRevision(user, rev);
                    }
                    else return false;
                }
                else {
                    _dbHelper.addRevision(user, rev);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }catch (FileNotFoundException e) {
            _dbHelper.addRevision(user, rev);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Action 0 fetches the media metadata and keeps the media only if its image can be
     * quick-loaded or downloaded. On success it stores and links the media, records the revision,
     * advances the event hash and notifies. A FileNotFoundException records the revision and gives
     * up for good, while a non-OK reply or a failed download returns false unrecorded, so the
     * revision is retried later. Action 1 removes the media from the event, and other exceptions
     * propagate to applyRevision.
     */
    synchronized private boolean handleMedia(final User user, final Event event, final Revision rev) throws IOException, JSONException {
        if(rev.getAction() == 0) {
            WebResponse response;
            try {
                response = new NetworkHelper().executeWebRequest("https://api.eventshare.example/photo/xl/" + rev.getTarget(), _token);
            } catch (FileNotFoundException e) {
                _dbHelper.addRevision(user, rev);
                return false;
            }
            Logger.l(response.getData());
            if(response.isCodeOk()) {
                Media media = (new Gson()).fromJson(response.getData(), Media.class);
                media.setUuid(rev.getTarget());
                media.setOwnerId(rev.getOwner());
                // The download runs only when quick loading is not possible, because of the
                // short-circuit.
                if(ImageCache.canBeQuickLoaded(media.getUrl()) || ImageCache.download(media)) {
                    long id = _dbHelper.addMedia(media);
                    media.setId(id);
                    _dbHelper.addEventMedia(event, media);
                    _dbHelper.addRevision(user, rev);

                    // Only media revisions advance the hash that syncEvent uses to request later
                    // revisions.
                    event.setHash(rev.getHash());
                    event.setHasNewPics(true);
                    _dbHelper.updateEvent(event);
                    _context.getContentResolver().notifyChange(DBHelper.DB_SMOOTH_OBSERVER_URI, null);

                    if (NOTIFY_MEDIA) _mediaCount++;
                }
                else {
                    return false;
                }
            }
            else return false;
        }
        else if (rev.getAction() == 1) {
            Logger.e("-=- Deleting media from " + event.getTitle());
            _dbHelper.deleteEventMedia(event, rev.getTarget());
            _dbHelper.addRevision(user, rev);
            _harshObserver = true;
        }
        else {
            return false;
        }
        return true;
    }

    /**
     * Routes each queued deletion by type; objects of any other type stay in the queue.
     */
    synchronized private void deleteCrossRoadObjects(final User user) {
        List<CRObject> objects = _dbHelper.getItemsToDelete();
        Logger.e("-=- Deleting crossroad events and medias");
        for(CRObject o : objects) {
            if(o.getType() == Event.TYPE) {
                deleteEvent(o, user);
            }
            else if(o.getType() == Media.TYPE) {
                deleteMedia(o, user);
            }
            else if(o.getType() == 5) {
                deleteComment(o, user);
            }
        }
    }

    /**
     * Only events and type-5 objects are pushed; other queued types stay untouched.
     */
    synchronized private void updateCrossRoadObjects(final User user) {
        List<CRObject> objects = _dbHelper.getItemsToUpdate();
        Logger.e("-=- Updating remote crossroad events");
        for(CRObject o : objects) {
            if(o.getType() == Event.TYPE) {
                updateEvent(o, user);
            }
            else if(o.getType() == 5) {
                updateComment(o, user);
            }
        }
    }

    /**
     * Posts the event's upload form to its URL and removes it from the update queue only when the
     * reply code is OK.
     */
    synchronized private void updateEvent(final CRObject o, final User user) {
        try {
            Event e = _dbHelper.getEvent(o.getId());
            EventUpload eUpload = new EventUpload(e);
            String json = new Gson().toJson(eUpload);
            WebResponse response = new NetworkHelper().executeWebPost("https://api.eventshare.example/event/"+e.getUuid(), json, _token);
            if(response.isCodeOk()) {
                _dbHelper.removeItemToUpdate(o);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Patches the stored comment; if the comment no longer exists locally, the queue entry is
     * dropped without a request.
     */
    synchronized private void updateComment(final CRObject o, final User user) {
        try {
            Comment comm = _dbHelper.findComment(o.getUuid());
            if(comm != null) {
                String json = new Gson().toJson(comm);
                WebResponse response = new NetworkHelper().executeWebPatch("https://api.eventshare.example/comment/"+o.getUuid(), json, _token);

                if (response.isCodeOk()) {
                    _dbHelper.removeItemToUpdate(o);
                }
            }
            else {
                _dbHelper.removeItemToUpdate(o);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * An event with a uuid is deleted remotely first, using the user's own auth token, and locally
     * only on a "200" reply; an event that was never sent has no uuid and is deleted locally at
     * once. Either local delete switches the final notification to the harsh URI.
     */
    private void deleteEvent(CRObject object, User user) {
        try {
            Logger.e("     * Deleting event " + object.getUuid());
            if(object.getUuid() != null && !object.getUuid().equals("")) {
                WebResponse response = new NetworkHelper().executeDeleteWebRequest("https://api.eventshare.example/me/event/" + object.getUuid(), user.getAuth_token());
                if (response.getCode() != null && response.getCode().equals("200")) {
                    _dbHelper.deleteEvent(object);
                    _dbHelper.removeItemToDelete(object);
                    _harshObserver = true;
                }
            }
            else {
                _dbHelper.deleteEvent(object);
                _dbHelper.removeItemToDelete(object);
                _harshObserver = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as deleteEvent for media, except that it does not change the observer choice.
     */
    private void deleteMedia(CRObject object, User user) {
        try {
            Logger.e("     * Deleting media " + object.getUuid());
            if(object.getUuid() != null && !object.getUuid().equals("")) {
                WebResponse response = new NetworkHelper().executeDeleteWebRequest("https://api.eventshare.example/photo/" + object.getUuid(), user.getAuth_token());
                if (response.getCode() != null && response.getCode().equals("200")) {
                    _dbHelper.deleteMedia(object);
                    _dbHelper.removeItemToDelete(object);
                }
            }
            else {
                _dbHelper.deleteMedia(object);
                _dbHelper.removeItemToDelete(object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the queue entry is removed here. A FileNotFoundException also clears it, so a comment
     * already gone on the server is not retried.
     */
    private void deleteComment(CRObject object, User user) {
        try {
            Logger.e("     * Deleting comment " + object.getUuid());
            if(object.getUuid() != null && !object.getUuid().equals("")) {
                WebResponse response = new NetworkHelper().executeDeleteWebRequest("https://api.eventshare.example/comment/" + object.getUuid(), _token);
                if (response.getCode() != null && response.getCode().equals("200")) {
                    _dbHelper.removeItemToDelete(object);
                }
            }
            else {
                _dbHelper.removeItemToDelete(object);
            }
        } catch (FileNotFoundException e){
            _dbHelper.removeItemToDelete(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a new event that has only a title; the returned uuid is set on a local object that is
     * not stored.
     */
    public void trySendEvent(final Context context, final String eventName) {
        Event e = new Event();
        e.setTitle(eventName);
        _token = StorageManager.getInstance().getAuthToken(context);
        _dbHelper = DBHelper.getInstance(context);
        sendEvent(e);
    }

    /**
     * Uploads a fixed file under external storage to the user's first stored event, and only if
     * that file exists; with no stored events, get(0) throws IndexOutOfBoundsException.
     */
    public void trySendMedia(final Context context, final User user) {
        _token = StorageManager.getInstance().getAuthToken(context);
        _dbHelper = DBHelper.getInstance(context);
        Event event = _dbHelper.getUserEvents(StorageManager.getInstance().getUser(context)).get(0);
        Media media = new Media();
        media.setFilename("Download/batman.jpg");
        File f = new File(Environment.getExternalStorageDirectory(), media.getFilename());
        if(f.exists()) {
            media.setFilename(f.getAbsolutePath());
            sendMedia(user, event, media);
        }
    }
}
