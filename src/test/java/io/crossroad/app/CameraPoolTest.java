/*
 * Checks that the camera pool hands back the picture URIs appended to it, in order, and that
 * reading them empties it.
 */
package io.crossroad.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.crossroad.app.managers.CameraPoolManager;

import java.util.Arrays;

import org.junit.Test;

/** Camera pool. */
public class CameraPoolTest extends AppTest
{
	@Test
	public void appendedUrisComeBackInOrderAndEmptyThePool()
	{
		CameraPoolManager pool = new CameraPoolManager();
		pool.appendNewPicture(_app, "content://media/1");
		pool.appendNewPicture(_app, "content://media/2");
		assertEquals(Arrays.asList("content://media/1", "content://media/2"), pool.getPicture(_app));
		// A second read straight after the first gets an empty list.
		assertTrue(pool.getPicture(_app).isEmpty());
	}
}
