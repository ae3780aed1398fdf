/*
 * Tests the picture gallery of an event built by the EventFixture base. It covers the owner, date
 * and counts shown for each picture, the controls that a tap shows or hides, likes sent at once or
 * held until the picture itself is uploaded, sharing through a chooser with a copied file, and
 * deleting one's own picture. Effects on the server are checked by scanning the server's timeline
 * for a revision that matches type, action, owner and target.
 */
package io.crossroad.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;

import io.crossroad.app.activities.EventActivity;
import io.crossroad.app.activities.GalleryActivity;
import io.crossroad.app.dao.NetworkHelper;
import io.crossroad.app.model.CRObject;
import io.crossroad.app.model.Media;
import io.crossroad.app.model.Revision;
import io.crossroad.app.service.SyncHeper;
import io.crossroad.app.utils.ImageCache;
import io.crossroad.app.utils.helpers.DBHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class GalleryTest extends EventFixture
{
	/**
	 * Returns true on the first revision whose four fields all match the arguments, and false
	 * after a full scan finds none.
	 */
	boolean serverHas(int type, int action, String owner, String target) throws Exception
	{
		for (Revision r : serverTimeline())
			if (r.getType() == type && r.getAction() == action && r.getOwner().equals(owner) && r.getTarget().equals(target))
				return true;
		return false;
	}

	/**
	 * Robolectric records which resource a drawable was created from, so a button's image can be
	 * compared to a drawable id such as like_on.
	 */
	static int image(ImageButton b)
	{
		return shadowOf(b.getDrawable()).getCreatedFromResId();
	}

	/** Owner, date and counts of the picture shown; a tap toggles the controls; delete offered on the user's own picture only. */
	@Test
	public void ownerDateCountsAndDelete() throws Exception
	{
		makeEvent("Zoo");
		// Position 1 shows Bob's picture and position 0 shows Alice's, as the later
		// setCurrentItem(0) confirms.
		GalleryActivity g = gallery(openEvent(null).get(), 1);
		assertEquals(_bob.getFacebook_name(), text(g, R.id.friend_name));
		assertEquals("01 May 2024 - 10:00", text(g, R.id.date));
		assertEquals("1", text(g, R.id.like_nb));
		assertEquals("1", text(g, R.id.comm_nb));
		g.findViewById(R.id.more).performClick();
		assertEquals(View.VISIBLE, g.findViewById(R.id.menu).getVisibility());
		assertEquals(View.VISIBLE, g.findViewById(R.id.share).getVisibility());
		// Delete stays hidden on another user's picture.
		assertEquals(View.GONE, g.findViewById(R.id.delete).getVisibility());
		ViewPager pager = g.findViewById(R.id.gallery_pager);
		// The first tap on the page hides the info panel, and the second brings the buttons back.
		pager.getChildAt(0).performClick();
		assertEquals(View.GONE, g.findViewById(R.id.info).getVisibility());
		pager.getChildAt(0).performClick();
		assertEquals(View.VISIBLE, g.findViewById(R.id.buttons).getVisibility());

		// Reading the owner leaves the shared database open for other threads.
		SQLiteDatabase held = DBHelper.getInstance(_app).getReadableDatabase();
		pager.setCurrentItem(0);
		assertTrue(held.isOpen());
		assertEquals(_alice.getFacebook_name(), text(g, R.id.friend_name));
		assertEquals("01 June 2024 - 10:00", text(g, R.id.date));
		assertEquals("0", text(g, R.id.like_nb));
		assertEquals(View.VISIBLE, g.findViewById(R.id.delete).getVisibility());
	}

	/** A like shows at once and reaches the server. */
	@Test
	public void like() throws Exception
	{
		makeEvent("Gym");
		GalleryActivity g = gallery(openEvent(null).get(), 0);
		g.findViewById(R.id.like_btn).performClick();
		assertEquals("1", text(g, R.id.like_nb));
		assertEquals(R.drawable.like_on, image(g.findViewById(R.id.like_btn)));
		// The server is polled because the like is sent in the background.
		waitFor(() -> {
			try { return serverHas(6, 0, _alice.getUuid(), _alicePic); } catch (Exception e) { throw new RuntimeException(e); }
		});
		// The like is stored here once the server's answer is in.
		waitFor(() -> DBHelper.getInstance(_app).getLikes(DBHelper.getInstance(_app).getMedia(_alicePic)).contains(_alice.getUuid()));
		// Nothing is left pending once the server's answer has been stored.
		assertTrue(DBHelper.getInstance(_app).getLikesToUpdate().isEmpty());
	}

	/** A like the server can't take yet (picture not sent) is postponed, and a sync after the upload sends it. */
	@Test
	public void likePostponed() throws Exception
	{
		makeEvent("Run");
		DBHelper db = DBHelper.getInstance(_app);
		// localPicture adds a picture that has not been sent yet, and the gallery at position 0
		// shows it.
		Media m = localPicture(_event);
		GalleryActivity g = gallery(openEvent(null).get(), 0);
		g.findViewById(R.id.like_btn).performClick();
		assertEquals("1", text(g, R.id.like_nb));
		waitFor(() -> db.getLikesToUpdate().size() == 1);
		// Two syncs: the first is expected to upload the picture, and the second to send the
		// postponed like, which needs the picture's server uuid.
		SyncHeper.getInstance().sync(_app);
		SyncHeper.getInstance().sync(_app);
		assertTrue(db.getLikesToUpdate().isEmpty());
		// The media is read again by local id, because its uuid exists only after the upload.
		assertTrue(serverHas(6, 0, _alice.getUuid(), db.getMedia(m.getId()).getUuid()));
	}

	/** Share copies the picture to share.jpg and starts a send intent with it. */
	@Test
	public void share() throws Exception
	{
		makeEvent("Sea");
		GalleryActivity g = gallery(openEvent(null).get(), 1);
		g.findViewById(R.id.more).performClick();
		g.findViewById(R.id.share).performClick();
		// The chooser starts only after the copy, so the test waits for it.
		waitFor(() -> shadowOf(g).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(g).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File shared = new File(ImageCache.getCacheFolderPath() + "share.jpg");
		assertEquals(Uri.fromFile(shared), send.getParcelableExtra(Intent.EXTRA_STREAM));
		String url = DBHelper.getInstance(_app).getMedia(_bobPic).getUrl();
		// share.jpg must hold exactly the bytes of the cached full-size file for the picture's
		// url.
		assertArrayEquals(Files.readAllBytes(new File(ImageCache.getCacheFolderPath() + ImageCache.getFullFilename(url)).toPath()),
				Files.readAllBytes(shared.toPath()));
	}

	/** Deleting a sent picture queues it (Media.TYPE), the timeline drops it, the sync removes it on the server. */
	@Test
	public void deleteSentPicture() throws Exception
	{
		makeEvent("Fog");
		ActivityController<EventActivity> event = openEvent(null);
		GalleryActivity g = gallery(event.get(), 0);
		g.findViewById(R.id.more).performClick();
		g.findViewById(R.id.delete).performClick();
		// Confirming the dialog leaves work on the main looper, and idling it runs the delete and
		// the finish.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(g.isFinishing());
		List<CRObject> queued = DBHelper.getInstance(_app).getItemsToDelete();
		assertEquals(1, queued.size());
		assertEquals(_alicePic, queued.get(0).getUuid());
		assertEquals(Media.TYPE, queued.get(0).getType());

		// Pausing and resuming the event screen reloads its timeline, which now lists only Bob's
		// picture.
		event.pause().resume();
		GridView timeline = EventScreenTest.screen(event.get()).findViewById(R.id.timeline_gridview);
		assertEquals(1, timeline.getAdapter().getCount());
		assertEquals(_bobPic, ((Media) timeline.getAdapter().getItem(0)).getUuid());

		SyncHeper.getInstance().sync(_app);
		assertTrue(DBHelper.getInstance(_app).getItemsToDelete().isEmpty());
		assertTrue(serverHas(0, 1, _alice.getUuid(), _alicePic));
		// After the sync, fetching the picture must throw FileNotFoundException; if the request
		// returns normally, the AssertionError fails the test.
		try
		{
			new NetworkHelper().executeWebRequest(API + "photo/xl/" + _alicePic, _bob.getAuth_token());
			throw new AssertionError("picture still on the server");
		}
		catch (FileNotFoundException expected) {}
	}
}
