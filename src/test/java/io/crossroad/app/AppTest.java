package io.crossroad.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import com.facebook.Session;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.crossroad.app.activities.LoginActivity;
import io.crossroad.app.dao.NetworkHelper;
import io.crossroad.app.dao.WebResponse;
import io.crossroad.app.managers.StorageManager;
import io.crossroad.app.model.CRObject;
import io.crossroad.app.model.EventCreation;
import io.crossroad.app.model.Invite;
import io.crossroad.app.model.Media;
import io.crossroad.app.model.Revision;
import io.crossroad.app.model.User;
import io.crossroad.app.model.local.InviteUpload;
import io.crossroad.app.model.local.Upload;
import io.crossroad.app.model.local.UploadCreationTicket;
import io.crossroad.app.service.SyncHeper;
import io.crossroad.app.utils.helpers.DBHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helpers: a fresh app state for each test (the app's singletons hold the previous test's
 * context), sign-in through the server's login as LoginController does it, and waiting for work
 * that runs on background threads, and what another person's device does on the server through
 * the app's NetworkHelper. Facebook accounts are those of stubs/facebook/accounts.json.
 */
@RunWith(CrossroadTestRunner.class)
public abstract class AppTest
{
	protected static final String ALICE = "100001", BOB = "100002", CHLOE = "100003", DAVID = "100004";
	protected static final String API = "http://api.eventshare.example/";
	protected static final Gson GSON = new Gson();

	protected Application _app;
	private Set<Thread> _threads;

	@Before
	public void resetApp() throws Exception
	{
		_threads = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		_app = RuntimeEnvironment.getApplication();
		shadowOf(_app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		for (Class<?> c : new Class<?>[] { DBHelper.class, SyncHeper.class })
		{
			Field f = c.getDeclaredField("_instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		Session.setActiveSession(null);
		System.clearProperty("facebook.account");
	}

	/**
	 * The app's own background threads (syncs, device registration) end within their test, so
	 * none of them reaches the app singletons of the next one.
	 */
	@After
	public void awaitBackgroundThreads() throws InterruptedException
	{
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!_threads.contains(t) && t.getName().startsWith("Thread-"))
				t.join(15000);
	}

	/** The Facebook token of an account of stubs/facebook/accounts.json. */
	protected static String fbToken(String account)
	{
		return "fb-token-" + new String[] { "alice", "bob", "chloe", "david" }[Integer.parseInt(account) - 100001];
	}

	/** Logs the account in on the server, as another device of that person would. */
	protected static User serverLogin(String account) throws Exception
	{
		WebResponse r = new NetworkHelper().executeWebRequest("https://api.service.example/login/" + fbToken(account), "");
		return GSON.fromJson(r.getData(), User.class);
	}

	/** The owner creates an event from a device of theirs (date null: now); returns its uuid. */
	protected static String serverEvent(User owner, String title, String date) throws Exception
	{
		return GSON.fromJson(new NetworkHelper().executeWebPost(API + "event", new EventCreation(title, date, null),
				EventCreation.class, owner.getAuth_token()).getData(), CRObject.class).getUuid();
	}

	/** The owner invites the receiver to its event through the server. */
	protected static void serverInvite(User owner, String eventUuid, User receiver) throws Exception
	{
		InviteUpload up = new InviteUpload();
		up.setEvent(eventUuid);
		up.setReceiver(receiver.getUuid());
		up.setRelated(1);
		new NetworkHelper().executeWebPost(API + "invitation", Collections.singletonList(up),
				new TypeToken<Collection<InviteUpload>>(){}.getType(), owner.getAuth_token());
	}

	/** The member accepts, from a device of theirs, the waiting invite to the event. */
	protected static void serverAccept(User member, String eventUuid) throws Exception
	{
		String token = member.getAuth_token();
		for (Invite i : GSON.fromJson(new NetworkHelper().executeWebRequest(API + "me/invites/waiting", token).getData(), Invite[].class))
			if (eventUuid.equals(i.getEventId()))
				new NetworkHelper().executeWebPut(API + "me/invites", "{\"uuid\":\"" + i.getUuid() + "\",\"status\":\"2\"}", token);
	}

	/** The member joins the owner's event: invited, then accepting. */
	protected static void serverJoin(User owner, String eventUuid, User member) throws Exception
	{
		serverInvite(owner, eventUuid, member);
		serverAccept(member, eventUuid);
	}

	/**
	 * The account posts a picture to the event as SyncHeper.sendMedia does: upload ticket, then the
	 * multipart upload (createdAt null: now). Returns the picture's uuid.
	 */
	protected String serverPicture(User owner, String eventUuid, String createdAt) throws Exception
	{
		Media media = new Media();
		media.setFilename(jpeg(new File(_app.getCacheDir(), "up" + System.nanoTime() + ".jpg")).getPath());
		media.setCreatedAt(createdAt);
		UploadCreationTicket ticket = new UploadCreationTicket(media);
		NetworkHelper net = new NetworkHelper();
		Upload upload = GSON.fromJson(net.executeWebPost(API + "upload/", Arrays.<NameValuePair>asList(
				new BasicNameValuePair("event", eventUuid), new BasicNameValuePair("size", "" + ticket.getFilesize()),
				new BasicNameValuePair("format", ticket.getMime()), new BasicNameValuePair("checksum", ticket.getChecksum()),
				new BasicNameValuePair("created_at", "" + ticket.getCreated_at())), owner.getAuth_token()).getData(), Upload.class);
		upload.setFilename(media.getFilename());
		upload.setChecksum(ticket.getChecksum());
		WebResponse r = net.executeWebPost(API + "upload/", upload, owner.getAuth_token());
		assertTrue(r.isCodeOk());
		return GSON.fromJson(r.getData(), Revision.class).getTarget();
	}

	/** A small JPEG picture file. */
	protected static File jpeg(File f) throws Exception
	{
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f))
		{
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	/** Signs the account in on this device: the user stored as LoginController stores it. */
	protected User signIn(String account) throws Exception
	{
		User user = serverLogin(account);
		StorageManager.getInstance().storeUser(_app, user);
		StorageManager.getInstance().storeFbToken(_app, fbToken(account));
		DBHelper.getInstance(_app).addUser(user);
		return user;
	}

	/** Starts the app from its launcher, as a user does; a signed-in user goes on to MainActivity. */
	protected LoginActivity launch()
	{
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/** Runs the main looper until the condition holds, while background threads do their part. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 15000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
