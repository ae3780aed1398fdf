/*
 * Outlines syncing an event's revision timeline against a remote source. syncEvent chooses an
 * incremental fetch when local revisions exist, asking for remote revisions since the hash of the
 * most recent local one, and a full fetch otherwise. syncRevision turns a revision with action 0
 * into a download of its target media.
 */
package io.crossroad.app.managers;

import io.crossroad.app.model.Event;
import io.crossroad.app.model.Revision;

import java.util.ArrayList;
import java.util.List;

public class TimelineManager {

    private List<Revision> getDBRevisions(String eventUuid) {
        return new ArrayList<Revision>();
    }

    private List<Revision> getAllRemoteRevisions(String eventUuid) {
        return new ArrayList<Revision>();
    }

    private List<Revision> getAllRemoteRevisionsSince(String eventUuid, String revisionHash) {
        return new ArrayList<Revision>();
    }

    private boolean doesRevisionExistsInDb(String targetHash) {
        return true;
    }

    private boolean hasRevisionsInDb(String eventUuid) {
        return true;
    }

    private Revision getMostRecentRevision(String eventUuid) {
        return new Revision();
    }

    private void syncEvent(Event event) {
        List<Revision> revisions;
        // Incremental path: only revisions after the latest local hash are requested.
        if (hasRevisionsInDb(event.getUuid())) {
            Revision mostRecent = getMostRecentRevision(event.getUuid());
            revisions = getAllRemoteRevisionsSince(event.getUuid(), mostRecent.getHash());
        } else {
            revisions = getAllRemoteRevisions(event.getUuid());
        }
        for (Revision revision : revisions) {
        }
    }

    private void syncRevision(Revision revision) {
        // Action 0 is the one case that triggers a media download; the target is passed as the
        // media uuid.
        if (revision.getAction() == 0) {
            downloadMedia(revision.getTarget());
        }
    }

    private void downloadMedia(String mediaUuid) {

    }

}
