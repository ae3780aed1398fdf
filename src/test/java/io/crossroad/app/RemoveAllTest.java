/*
 * Checks Cleaner.removeAll for a signed-in user who owns one event already on the server. While
 * requests cannot reach the server, the local database file stays. Once the network is back, a
 * second call deletes the event on the server and the database file disappears.
 */
package io.crossroad.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import io.crossroad.app.dao.NetworkHelper;
import io.crossroad.app.model.Event;
import io.crossroad.app.model.User;
import io.crossroad.app.service.SyncHeper;
import io.crossroad.app.utils.helpers.Cleaner;
import io.crossroad.app.utils.helpers.DBHelper;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ProxySelector;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Remove all. */
public class RemoveAllTest extends AppTest
{
	@Test
	public void removeAllDeletesUserEventsOnServerThenDropsDatabase() throws Exception
	{
		User alice = signIn(ALICE);
		Event event = new Event();
		event.setTitle("Trip");
		DBHelper.getInstance(_app).addEvent(alice, event);
		// The event must be on the server first, so that its absence from the events list at the
		// end shows that removeAll deleted it there.
		assertTrue(SyncHeper.getInstance().syncUnsentEvent(_app, event));
		String mine = "https://api.service.example/me/events/";
		assertTrue(new NetworkHelper().executeWebRequest(mine, alice.getAuth_token()).getData().contains(event.getUuid()));

		File db = _app.getDatabasePath("crossroad.db");
		assertTrue(db.exists());
		// A remote delete that fails (here no network) leaves the local data.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ProxySelector proxies = ProxySelector.getDefault();
		// A proxy on local port 1 makes every connection fail, and the finally block restores the
		// default so the second call and later tests reach the server.
		ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 1)));
		try
		{
			new Cleaner().removeAll(activity);
			// Waits for removeAll's background work before checking, so a late deletion cannot go
			// unnoticed.
			awaitBackgroundThreads();
		}
		finally
		{
			ProxySelector.setDefault(proxies);
		}
		assertTrue(db.exists());
		new Cleaner().removeAll(activity);
		waitFor(() -> !db.exists());
		assertFalse(new NetworkHelper().executeWebRequest(mine, alice.getAuth_token()).getData().contains(event.getUuid()));
	}
}
