package io.crossroad.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.crossroad.app.activities.MainActivity;
import io.crossroad.app.managers.StorageManager;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Opening home registers on GCM once and posts the device with that id to the server. */
public class DeviceTest extends AppTest
{
	/** The app's log lines (tag Crossroad) starting with the prefix. */
	private static List<String> logs(String prefix)
	{
		return ShadowLog.getLogsForTag("Crossroad").stream().map(l -> l.msg)
				.filter(m -> m.startsWith(prefix)).collect(Collectors.toList());
	}

	@Test
	public void homeRegistersTheDeviceOnceWithItsGcmId() throws Exception
	{
		signIn(ALICE);
		Robolectric.buildActivity(MainActivity.class).setup();
		// The server answers the device POST with the device it keeps.
		waitFor(() -> logs("Response ").size() == 1);
		String id = StorageManager.getInstance().getGCMToken(_app);
		assertTrue(id, id.startsWith("gcm-" + _app.getString(R.string.gcm_sender_id) + "-"));
		assertTrue(logs("Response ").get(0), logs("Response ").get(0).contains("\"apns_token\":\"" + id + "\""));
		assertEquals(1, logs("Got GCM id: ").size());

		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> logs("Response ").size() == 2);
		assertEquals(1, logs("Got GCM id: ").size());
		assertTrue(logs("Response ").get(1).contains("\"apns_token\":\"" + id + "\""));
	}
}
