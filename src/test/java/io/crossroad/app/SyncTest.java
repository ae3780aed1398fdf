/*
 * Checks the app's sync against the server while a second member, _bob, changes things through
 * direct REST calls made with his token. Alice's side only changes through SyncHeper.sync or the
 * started SyncService, and the tests then read the local database through DBHelper. Each test
 * calls signInAliceAndBob first, because bob() needs _bob's token and the assertions need _db.
 * Bob's server changes come before the sync meant to pick them up. Some tests sync again after
 * further changes to show that revisions apply once and that deletions, edits and answers follow.
 */
package io.crossroad.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.google.gson.reflect.TypeToken;

import io.crossroad.app.activities.EventActivity;
import io.crossroad.app.dao.NetworkHelper;
import io.crossroad.app.model.Comment;
import io.crossroad.app.model.Event;
import io.crossroad.app.model.Invite;
import io.crossroad.app.model.Media;
import io.crossroad.app.model.Revision;
import io.crossroad.app.model.User;
import io.crossroad.app.model.local.EventUpload;
import io.crossroad.app.service.SyncHeper;
import io.crossroad.app.service.SyncService;
import io.crossroad.app.utils.ImageCache;
import io.crossroad.app.utils.helpers.DBHelper;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Background sync and activity notifications, with another member acting through the server. */
public class SyncTest extends AppTest
{
	/**
	 * Both fields, and _db, stay null until signInAliceAndBob runs.
	 */
	private User _alice, _bob;
	private DBHelper _db;

	/**
	 * Alice goes through signIn, the call used later to sign Bob in on the device. Bob here only
	 * gets serverLogin, whose token bob() uses.
	 */
	private void signInAliceAndBob() throws Exception
	{
		_alice = signIn(ALICE);
		_bob = serverLogin(BOB);
		_db = DBHelper.getInstance(_app);
	}

	/**
	 * Any method other than PUT, PATCH or DELETE, including a misspelled one, falls through to
	 * POST. DELETE sends no body, so json is dropped. The result is the response body, such as the
	 * created comment's JSON parsed in commentEditAndDeleteFollow.
	 */
	private String bob(String method, String path, String json) throws Exception
	{
		NetworkHelper net = new NetworkHelper();
		String token = _bob.getAuth_token();
		if (method.equals("PUT"))
			return net.executeWebPut(API + path, json, token).getData();
		if (method.equals("PATCH"))
			return net.executeWebPatch(API + path, json, token).getData();
		if (method.equals("DELETE"))
			return net.executeDeleteWebRequest(API + path, token).getData();
		return net.executeWebPost(API + path, json, token).getData();
	}

	/**
	 * The assertions after each call expect the sync to have finished when this returns, unlike
	 * the SyncService path in the first test, which is polled with waitFor.
	 */
	private void sync()
	{
		SyncHeper.getInstance().sync(_app);
	}

	@Test
	public void syncServiceBringsAnotherMembersPictureLikeCommentRemovalAndCover() throws Exception
	{
		signInAliceAndBob();
		String event = serverEvent(_bob, "Picnic", null);
		serverJoin(_bob, event, _alice);
		// gone is deleted later to check removal, and kept receives the like, the comment and the
		// cover.
		String gone = serverPicture(_bob, event, null), kept = serverPicture(_bob, event, null);
		bob("PUT", "photo/" + kept + "/likes", "");
		bob("POST", "photo/" + kept + "/comments", "{\"text\":\"Nice one\"}");

		launch();
		// Robolectric only records the service intent queued by launch(), so the test builds and
		// starts SyncService itself with that same intent.
		Intent started = shadowOf(_app).getNextStartedService();
		assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
		ServiceController<SyncService> service = Robolectric.buildService(SyncService.class, started).create().startCommand(0, 1);
		// The test polls until the picture and its single comment are stored, and only then
		// destroys the service.
		waitFor(() -> _db.getMedia(kept) != null && _db.getComments(_db.getMedia(kept)).size() == 1);
		service.destroy();

		Media media = _db.getMedia(kept);
		assertTrue(ImageCache.canBeQuickLoaded(media.getUrl()));
		assertTrue(_db.getLikes(media).contains(_bob.getUuid()));
		assertEquals("Nice one", _db.getComments(media).get(0).getText());
		Event local = _db.getEvent(event);
		// Both pictures are local before the deletion, so the count is 2 here and 1 afterwards.
		assertEquals(2, _db.getMedias(local).size());

		bob("DELETE", "photo/" + gone, null);
		Event cover = new Event();
		cover.setTitle("Picnic at noon");
		cover.setCover(kept);
		bob("POST", "event/" + event, GSON.toJson(new EventUpload(cover)));
		// Deletion and the title and cover change are picked up by a direct sync, since the
		// service is already destroyed.
		sync();
		assertEquals(kept, _db.getMedias(local).get(0).getUuid());
		assertEquals(1, _db.getMedias(local).size());
		assertEquals(kept, _db.getEvent(event).getCover());
		assertEquals("Picnic at noon", _db.getEvent(event).getTitle());
	}

	@Test
	public void newPictureFromAnotherMemberRaisesNotificationOpeningTheEvent() throws Exception
	{
		signInAliceAndBob();
		String event = serverEvent(_bob, "Beach", null);
		serverJoin(_bob, event, _alice);
		launch();
		sync();
		// The notification's intent must carry the local row id, not the server uuid, and that id
		// exists only after the first sync stored the event.
		long id = _db.getEvent(event).getId();
		// The picture is added after the first sync so that the second sync sees it as new
		// activity.
		serverPicture(_bob, event, null);
		sync();

		NotificationManager manager = (NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notif = null;
		// If several notifications carry the event's title, the last one found is used.
		for (Notification n : shadowOf(manager).getAllNotifications())
			if ("Beach".equals(shadowOf(n).getContentTitle()))
				notif = n;
		assertNotNull(notif);
		// Sending the PendingIntent makes Robolectric record the started activity, which
		// getNextStartedActivity then returns.
		notif.contentIntent.send();
		Intent opened = shadowOf(_app).getNextStartedActivity();
		assertEquals(EventActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(id, opened.getLongExtra(EventActivity.EXTRA_EVENT_KEY, 0));
	}

	// Rules the sync rests on: revisions applied once, like removal, comment edit and delete, invite answers.

	@Test
	public void revisionsApplyOnceAndLikeRemovalFollows() throws Exception
	{
		signInAliceAndBob();
		launch();
		String event = serverEvent(_bob, "Museum", null);
		serverJoin(_bob, event, _alice);
		String pic = serverPicture(_bob, event, null);
		bob("PUT", "photo/" + pic + "/likes", "");
		bob("POST", "photo/" + pic + "/comments", "{\"text\":\"Wow\"}");
		sync();
		// A second sync with no server change between must not add rows, so each count below stays
		// at 1.
		sync();
		Media media = _db.getMedia(pic);
		assertEquals(1, _db.getMedias(_db.getEvent(event)).size());
		assertEquals(1, _db.getComments(media).size());
		assertEquals(1, _db.getLikeUsers(media).size());
		// A second PUT on the likes path leaves the picture with no like from Bob, and the next
		// sync must remove the local like.
		bob("PUT", "photo/" + pic + "/likes", "");
		sync();
		assertTrue(_db.getLikes(media).isEmpty());
	}

	@Test
	public void commentEditAndDeleteFollow() throws Exception
	{
		signInAliceAndBob();
		launch();
		String event = serverEvent(_bob, "Concert", null);
		serverJoin(_bob, event, _alice);
		String pic = serverPicture(_bob, event, null);
		// POST returns the created comment, whose uuid the later PATCH and DELETE use.
		Comment edited = GSON.fromJson(bob("POST", "photo/" + pic + "/comments", "{\"text\":\"First\"}"), Comment.class);
		Comment deleted = GSON.fromJson(bob("POST", "photo/" + pic + "/comments", "{\"text\":\"Second\"}"), Comment.class);
		sync();
		Media media = _db.getMedia(pic);
		assertEquals(2, _db.getComments(media).size());
		bob("PATCH", "comment/" + edited.getUuid(), "{\"text\":\"First, edited\"}");
		bob("DELETE", "comment/" + deleted.getUuid(), null);
		sync();
		List<Comment> comments = _db.getComments(media);
		assertEquals(1, comments.size());
		assertEquals("First, edited", comments.get(0).getText());
		// The deleted comment must be gone from lookup by uuid as well, not only from the
		// picture's comment list.
		assertNull(_db.findComment(deleted.getUuid()));
	}

	@Test
	public void inviteAnswersAreSentAndOnlyTheAcceptedEventArrives() throws Exception
	{
		signInAliceAndBob();
		launch();
		String yes = serverEvent(_bob, "Party", null), no = serverEvent(_bob, "Meeting", null);
		serverInvite(_bob, yes, _alice);
		serverInvite(_bob, no, _alice);
		sync();
		List<Invite> pending = _db.getPendingInvites(_alice);
		assertEquals(2, pending.size());
		for (Invite i : pending)
		{
			// Party gets status 2 and Meeting 3. After the next sync only the event answered with
			// 2 exists locally.
			i.setStatus(i.getEventId().equals(yes) ? 2 : 3);
			// The answer is only stored locally here; the following sync has to send it.
			_db.updateInvite(i);
		}
		sync();
		assertTrue(_db.getPendingInvites(_alice).isEmpty() && _db.getAnsweredInvites(_alice).isEmpty());
		// The server's waiting list is compared as raw JSON, so any invite still waiting there
		// fails this check.
		assertEquals("[]", new NetworkHelper().executeWebRequest(API + "me/invites/waiting", _alice.getAuth_token()).getData());
		assertNotNull(_db.getEvent(yes));
		assertNull(_db.getEvent(no));
	}

	@Test
	public void eventsOfAnotherAccountOnThisDeviceStayOutOfItsSync() throws Exception
	{
		signInAliceAndBob();
		String shared = serverEvent(_bob, "Shared", null);
		serverJoin(_bob, shared, _alice);
		sync();
		Event offline = new Event();
		offline.setTitle("Alice's, not sent");
		// This event was added locally and never sent, so it has no uuid.
		_db.addEvent(_alice, offline);

		// Bob signs in on this device after Alice, and makes an event here.
		signIn(BOB);
		Event own = new Event();
		own.setTitle("Bob's");
		_db.addEvent(_bob, own);
		sync();
		// The sync after Bob's sign-in must not upload Alice's offline event, so its uuid stays
		// null.
		assertNull(_db.getEvent(offline.getId()).getUuid());
		Set<String> titles = new HashSet<>();
		for (Event e : _db.getUserEvents(_bob))
			titles.add(e.getTitle());
		// Bob's events must be exactly the shared one from the server and his own local one.
		assertEquals(new HashSet<>(Arrays.asList("Shared", "Bob's")), titles);
	}

	@Test
	public void trySendMediaUploadsThePictureInDownload() throws Exception
	{
		signInAliceAndBob();
		Event event = new Event();
		event.setTitle("Camera");
		_db.addEvent(_alice, event);
		// The call must return true and set the uuid on this same object, which the timeline
		// request below uses.
		assertTrue(SyncHeper.getInstance().syncUnsentEvent(_app, event));
		jpeg(new File(Environment.getExternalStorageDirectory(), "Download/batman.jpg"));
		SyncHeper.getInstance().trySendMedia(_app, _alice);
		// The timeline is read straight from the API with Alice's token, so the count reflects
		// what reached the server.
		List<Revision> timeline = GSON.fromJson(new NetworkHelper().executeWebRequest(API + "timeline/" + event.getUuid(),
				_alice.getAuth_token()).getData(), new TypeToken<List<Revision>>(){}.getType());
		assertEquals(1, timeline.size());
	}
}
