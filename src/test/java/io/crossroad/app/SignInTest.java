/*
 * Drives the login screen's sign-in button against the stub server and checks what sign-in leaves
 * behind. That is the stored user, its auth and Facebook tokens, a single users row, the start of
 * SyncService, the image cache folder and the opened home screen. It also covers a user who is
 * already signed in, a server login that fails for lack of network, and the message that a refused
 * token gives through WebRequest's callback.
 */
package io.crossroad.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import io.crossroad.app.activities.LoginActivity;
import io.crossroad.app.activities.MainActivity;
import io.crossroad.app.dao.WebCallback;
import io.crossroad.app.dao.WebRequest;
import io.crossroad.app.managers.StorageManager;
import io.crossroad.app.model.User;
import io.crossroad.app.service.SyncService;
import io.crossroad.app.utils.ImageCache;
import io.crossroad.app.utils.helpers.DBHelper;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ProxySelector;

import org.junit.Test;

/** Sign in with the Facebook button; a signed-in user goes straight home. */
public class SignInTest extends AppTest
{
	/**
	 * Clicks the button on a fresh login screen and waits for that screen to finish, as it does
	 * when sign-in succeeds.
	 */
	private LoginActivity clickSignIn() throws Exception
	{
		LoginActivity activity = launch();
		activity.findViewById(R.id.fb_login_btn).performClick();
		waitFor(activity::isFinishing);
		return activity;
	}

	/**
	 * Counts the users rows for that uuid with raw SQL on the table itself; try-with-resources
	 * closes the cursor.
	 */
	private int userRows(String uuid)
	{
		try (Cursor c = DBHelper.getInstance(_app).getReadableDatabase()
				.rawQuery("select * from users where uuid = ?", new String[] { uuid }))
		{
			return c.getCount();
		}
	}

	@Test
	public void signInButtonStoresTheServerUserAndOpensHome() throws Exception
	{
		LoginActivity activity = clickSignIn();
		User server = serverLogin(ALICE);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		User stored = StorageManager.getInstance().getUser(_app);
		assertEquals(server.getUuid(), stored.getUuid());
		assertEquals(server.getAuth_token(), StorageManager.getInstance().getAuthToken(_app));
		assertEquals(fbToken(ALICE), StorageManager.getInstance().getFbToken(_app));
		User row = DBHelper.getInstance(_app).getUser(server.getUuid());
		assertNotNull(row);
		assertEquals("Alice", row.getFirstname());
		assertEquals(ALICE, row.getFacebook_id());
		assertEquals(SyncService.class.getName(), shadowOf(_app).getNextStartedService().getComponent().getClassName());
		assertTrue(new File(ImageCache.getCacheFolderPath()).isDirectory());
	}

	@Test
	public void signInAsAnotherAccountStoresItsRowOnce() throws Exception
	{
		System.setProperty("facebook.account", BOB);
		// Bob signed in before on this device (his row is there), then lost his Facebook token.
		User bob = signIn(BOB);
		StorageManager.getInstance().deleteFbToken(_app);
		clickSignIn();
		assertEquals(bob.getUuid(), StorageManager.getInstance().getUser(_app).getUuid());
		// Signing in again over an existing row must keep a single row for the user.
		assertEquals(1, userRows(bob.getUuid()));
	}

	@Test
	public void signedInUserGoesStraightHome() throws Exception
	{
		signIn(ALICE);
		LoginActivity activity = launch();
		assertTrue(activity.isFinishing());
		// An already signed-in user never sees the button, and the screen goes on to home.
		assertEquals(View.GONE, activity.findViewById(R.id.fb_login_btn).getVisibility());
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void failedServerLoginGivesTheButtonBack() throws Exception
	{
		LoginActivity activity = launch();
		View button = activity.findViewById(R.id.fb_login_btn);
		// No network: the server login fails.
		ProxySelector proxies = ProxySelector.getDefault();
		ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 1)));
		try
		{
			button.performClick();
			// A non-empty Facebook token together with a visible button shows that the Facebook
			// step finished and the failed server step gave the button back.
			waitFor(() -> !"".equals(StorageManager.getInstance().getFbToken(_app)) && button.getVisibility() == View.VISIBLE);
		}
		finally
		{
			ProxySelector.setDefault(proxies);
		}
		// The progress indicator must be hidden again after the failure.
		assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
	}

	@Test
	public void refusedFacebookTokenGivesTheServerMessage() throws Exception
	{
		// The one-element array lets the anonymous callback set a value that the test thread
		// reads. onSuccess writes a marked value, so a success fails the equality check and shows
		// its data.
		final String[] fail = new String[1];
		new WebRequest(_app, "https://api.service.example/login/fb-token-nobody").setCallback(new WebCallback()
		{
			@Override
			public void onFail(String message)
			{
				fail[0] = message;
			}

			@Override
			public void onSuccess(Object data)
			{
				fail[0] = "success: " + data;
			}
		}).execute();
		waitFor(() -> fail[0] != null);
		assertEquals("unknown facebook token", fail[0]);
	}
}
