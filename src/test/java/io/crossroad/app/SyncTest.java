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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.crossroad.app.activities.EventActivity;
import io.crossroad.app.dao.NetworkHelper;
import io.crossroad.app.model.CRObject;
import io.crossroad.app.model.Comment;
import io.crossroad.app.model.Event;
import io.crossroad.app.model.EventCreation;
import io.crossroad.app.model.Invite;
import io.crossroad.app.model.Media;
import io.crossroad.app.model.Revision;
import io.crossroad.app.model.User;
import io.crossroad.app.model.local.EventUpload;
import io.crossroad.app.model.local.InviteUpdate;
import io.crossroad.app.model.local.InviteUpload;
import io.crossroad.app.model.local.Upload;
import io.crossroad.app.model.local.UploadCreationTicket;
import io.crossroad.app.service.SyncHeper;
import io.crossroad.app.service.SyncService;
import io.crossroad.app.utils.ImageCache;
import io.crossroad.app.utils.helpers.DBHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** J18 background sync and J19 activity notifications, with another member acting through the server. */
public class SyncTest extends AppTest
{
	private static final String API = "http://api.eventshare.example/";
	private static final Gson GSON = new Gson();

	private User _alice, _bob;
	private DBHelper _db;

	private void signInAliceAndBob() throws Exception
	{
		_alice = signIn(ALICE);
		_bob = serverLogin(BOB);
		_db = DBHelper.getInstance(_app);
	}

	/** Bob's event with Alice invited; with join, she accepts from another device of hers. */
	private String bobEvent(String title, boolean join) throws Exception
	{
		String uuid = GSON.fromJson(new NetworkHelper().executeWebPost(API + "event", new EventCreation(title, null, null),
				EventCreation.class, _bob.getAuth_token()).getData(), CRObject.class).getUuid();
		InviteUpload up = new InviteUpload();
		up.setEvent(uuid);
		up.setReceiver(_alice.getUuid());
		up.setRelated(1);
		List<InviteUpload> ups = new ArrayList<>();
		ups.add(up);
		List<CRObject> sent = GSON.fromJson(new NetworkHelper().executeWebPost(API + "invitation", ups,
				new TypeToken<Collection<InviteUpload>>(){}.getType(), _bob.getAuth_token()).getData(),
				new TypeToken<List<CRObject>>(){}.getType());
		InviteUpdate update = new InviteUpdate();
		update.setUuid(sent.get(0).getUuid());
		update.setStatus("2");
		if (join)
			new NetworkHelper().executeWebPut(API + "me/invites", GSON.toJson(update), _alice.getAuth_token());
		return uuid;
	}

	private static File picture(File file) throws Exception
	{
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	/** Bob adds a picture as the app sends one: upload ticket, then the multipart upload; returns its uuid. */
	private String bobPicture(String eventUuid) throws Exception
	{
		File file = picture(File.createTempFile("pic", ".png"));
		Media media = new Media();
		media.setFilename(file.getAbsolutePath());
		UploadCreationTicket ticket = new UploadCreationTicket(media);
		List<NameValuePair> form = new ArrayList<>();
		form.add(new BasicNameValuePair("event", eventUuid));
		form.add(new BasicNameValuePair("size", "" + ticket.getFilesize()));
		form.add(new BasicNameValuePair("format", ticket.getMime()));
		form.add(new BasicNameValuePair("checksum", ticket.getChecksum()));
		Upload upload = GSON.fromJson(new NetworkHelper().executeWebPost(API + "upload/", form, _bob.getAuth_token()).getData(), Upload.class);
		upload.setFilename(file.getAbsolutePath());
		upload.setChecksum(ticket.getChecksum());
		return GSON.fromJson(new NetworkHelper().executeWebPost(API + "upload/", upload, _bob.getAuth_token()).getData(),
				Revision.class).getTarget();
	}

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

	private void sync()
	{
		SyncHeper.getInstance().sync(_app);
	}

	@Test
	public void syncServiceBringsAnotherMembersPictureLikeCommentRemovalAndCover() throws Exception
	{
		signInAliceAndBob();
		String event = bobEvent("Picnic", true);
		String gone = bobPicture(event), kept = bobPicture(event);
		bob("PUT", "photo/" + kept + "/likes", "");
		bob("POST", "photo/" + kept + "/comments", "{\"text\":\"Nice one\"}");

		launch();
		Intent started = shadowOf(_app).getNextStartedService();
		assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
		ServiceController<SyncService> service = Robolectric.buildService(SyncService.class, started).create().startCommand(0, 1);
		waitFor(() -> _db.getMedia(kept) != null && _db.getComments(_db.getMedia(kept)).size() == 1);
		service.destroy();

		Media media = _db.getMedia(kept);
		assertTrue(ImageCache.canBeQuickLoaded(media.getUrl()));
		assertTrue(_db.getLikes(media).contains(_bob.getUuid()));
		assertEquals("Nice one", _db.getComments(media).get(0).getText());
		Event local = _db.getEvent(event);
		assertEquals(2, _db.getMedias(local).size());

		bob("DELETE", "photo/" + gone, null);
		Event cover = new Event();
		cover.setTitle("Picnic");
		cover.setCover(kept);
		bob("POST", "event/" + event, GSON.toJson(new EventUpload(cover)));
		sync();
		assertEquals(kept, _db.getMedias(local).get(0).getUuid());
		assertEquals(1, _db.getMedias(local).size());
		assertEquals(kept, _db.getEvent(event).getCover());
	}

	@Test
	public void newPictureFromAnotherMemberRaisesNotificationOpeningTheEvent() throws Exception
	{
		signInAliceAndBob();
		String event = bobEvent("Beach", true);
		launch();
		sync();
		long id = _db.getEvent(event).getId();
		bobPicture(event);
		sync();

		NotificationManager manager = (NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notif = null;
		for (Notification n : shadowOf(manager).getAllNotifications())
			if ("Beach".equals(shadowOf(n).getContentTitle()))
				notif = n;
		assertNotNull(notif);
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
		String event = bobEvent("Museum", true);
		String pic = bobPicture(event);
		bob("PUT", "photo/" + pic + "/likes", "");
		bob("POST", "photo/" + pic + "/comments", "{\"text\":\"Wow\"}");
		sync();
		sync();
		Media media = _db.getMedia(pic);
		assertEquals(1, _db.getMedias(_db.getEvent(event)).size());
		assertEquals(1, _db.getComments(media).size());
		assertEquals(1, _db.getLikeUsers(media).size());
		bob("PUT", "photo/" + pic + "/likes", "");
		sync();
		assertTrue(_db.getLikes(media).isEmpty());
	}

	@Test
	public void commentEditAndDeleteFollow() throws Exception
	{
		signInAliceAndBob();
		launch();
		String event = bobEvent("Concert", true);
		String pic = bobPicture(event);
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
		assertNull(_db.findComment(deleted.getUuid()));
	}

	@Test
	public void inviteAnswersAreSentAndOnlyTheAcceptedEventArrives() throws Exception
	{
		signInAliceAndBob();
		launch();
		String yes = bobEvent("Party", false), no = bobEvent("Meeting", false);
		sync();
		List<Invite> pending = _db.getPendingInvites(_alice);
		assertEquals(2, pending.size());
		for (Invite i : pending)
		{
			i.setStatus(i.getEventId().equals(yes) ? 2 : 3);
			_db.updateInvite(i);
		}
		sync();
		assertTrue(_db.getPendingInvites(_alice).isEmpty() && _db.getAnsweredInvites(_alice).isEmpty());
		assertEquals("[]", new NetworkHelper().executeWebRequest(API + "me/invites/waiting", _alice.getAuth_token()).getData());
		assertNotNull(_db.getEvent(yes));
		assertNull(_db.getEvent(no));
	}

	@Test
	public void trySendMediaUploadsThePictureInDownload() throws Exception
	{
		signInAliceAndBob();
		Event event = new Event();
		event.setTitle("Camera");
		_db.addEvent(_alice, event);
		assertTrue(SyncHeper.getInstance().syncUnsentEvent(_app, event));
		picture(new File(Environment.getExternalStorageDirectory(), "Download/batman.jpg"));
		SyncHeper.getInstance().trySendMedia(_app, _alice);
		List<Revision> timeline = GSON.fromJson(new NetworkHelper().executeWebRequest(API + "timeline/" + event.getUuid(),
				_alice.getAuth_token()).getData(), new TypeToken<List<Revision>>(){}.getType());
		assertEquals(1, timeline.size());
	}
}
