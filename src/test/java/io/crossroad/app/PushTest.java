/*
 * Sends push broadcasts and checks who handles them. A Parse receive intent must match a receiver
 * registered for the app and log a message under the Crossroad tag. A GCM receive intent sent
 * while a signed-in home screen is set up must show a toast.
 */
package io.crossroad.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import io.crossroad.app.activities.MainActivity;
import io.crossroad.app.activities.ParseReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Push receipt: the manifest's Parse receiver and the home screen's GCM receiver. */
public class PushTest extends AppTest
{
	@Test
	public void parsePushReachesParseReceiver()
	{
		assertTrue(shadowOf(_app).hasReceiverForIntent(new Intent("com.parse.push.intent.RECEIVE")));
		Intent push = new Intent("com.parse.push.intent.RECEIVE").putExtra(ParseReceiver.PARSE_DATA_KEY, "{\"alert\":\"hi\"}");
		_app.sendBroadcast(push);
		// sendBroadcast only queues delivery; idling the main looper runs the receiver before the
		// logs are read.
		shadowOf(Looper.getMainLooper()).idle();
		boolean received = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crossroad"))
			received |= item.msg.equals("PARSE onPushReceive");
		assertTrue(received);
	}

	@Test
	public void gcmPushWhileHomeShowsGivesToast() throws Exception
	{
		signIn(ALICE);
		Robolectric.buildActivity(MainActivity.class).setup();
		// The home's receiver exists only because the activity was set up just before.
		_app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE"), null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("notif received", ShadowToast.getTextOfLatestToast());
	}
}
