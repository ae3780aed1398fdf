package io.crossroad.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.facebook.Session;
import com.google.gson.Gson;

import io.crossroad.app.activities.LoginActivity;
import io.crossroad.app.dao.NetworkHelper;
import io.crossroad.app.dao.WebResponse;
import io.crossroad.app.managers.StorageManager;
import io.crossroad.app.model.User;
import io.crossroad.app.service.SyncHeper;
import io.crossroad.app.utils.helpers.DBHelper;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helpers: a fresh app state for each test (the app's singletons hold the previous test's
 * context), sign-in through the server's login as LoginController does it, and waiting for work
 * that runs on background threads. Facebook accounts are those of stubs/facebook/accounts.json.
 */
@RunWith(CrossroadTestRunner.class)
public abstract class AppTest
{
	protected static final String ALICE = "100001", BOB = "100002", CHLOE = "100003", DAVID = "100004";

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
		return new Gson().fromJson(r.getData(), User.class);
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
