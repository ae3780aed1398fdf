/*
 * Drives the comment dialog of Bob's picture in the shared event, which opens with Bob's own
 * comment and like. Alice, signed in on this device, adds a comment, edits it and deletes it. The
 * test checks the list and the counter on the device and, after each sync, the comment on the
 * server, read with Bob's token.
 */
package io.crossroad.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import io.crossroad.app.activities.CommentDialog;
import io.crossroad.app.activities.GalleryActivity;
import io.crossroad.app.dao.NetworkHelper;
import io.crossroad.app.model.Comment;
import io.crossroad.app.model.Revision;
import io.crossroad.app.model.User;
import io.crossroad.app.service.SyncHeper;

import java.io.FileNotFoundException;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class CommentTest extends EventFixture
{
	/**
	 * Taps the gallery's comment button; the dialog it opens is the latest one shown.
	 */
	CommentDialog open(GalleryActivity g)
	{
		g.findViewById(R.id.comm_btn).performClick();
		return (CommentDialog) ShadowDialog.getLatestDialog();
	}

	/** Long-presses the comment at this position and picks the action (0 edit, 1 delete). */
	static void longPress(CommentDialog d, int position, int action)
	{
		// The long-click listener is called directly. The alert dialog it opens is then answered
		// by item index, and the looper is idled so the chosen action's work runs before the
		// caller checks.
		ListView list = d.findViewById(R.id.comments_list);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads one comment from the server as Bob. A comment that is gone makes this throw
	 * FileNotFoundException, which the delete step relies on.
	 */
	Comment serverComment(String uuid) throws Exception
	{
		return GSON.fromJson(new NetworkHelper().executeWebRequest(API + "comment/" + uuid, _bob.getAuth_token()).getData(), Comment.class);
	}

	/** Comments and likers shown; a comment added, then edited and deleted by its author, reaches the server with each sync. */
	@Test
	public void addEditDelete() throws Exception
	{
		makeEvent("Cafe");
		// Position 1 in the newest-first timeline is Bob's older picture, so the dialog starts
		// with his one comment.
		GalleryActivity g = gallery(openEvent(null).get(), 1);
		CommentDialog d = open(g);
		ListView list = d.findViewById(R.id.comments_list);
		assertEquals(1, list.getAdapter().getCount());
		((EditText) d.findViewById(R.id.comment_edit)).setText("great");
		d.findViewById(R.id.send_btn).performClick();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("2", text(g, R.id.comm_nb));
		SyncHeper.getInstance().sync(_app);
		String uuid = null;
		// The server keeps no direct link to the new comment, so its id is taken from Alice's type
		// 5 revision in the timeline, from its meta.
		for (Revision r : serverTimeline())
			if (r.getType() == 5 && r.getOwner().equals(_alice.getUuid()))
				uuid = r.getMeta().getCommentId();
		assertEquals("great", serverComment(uuid).getText());
		d.findViewById(R.id.likes_tab).performClick();
		ListView likes = d.findViewById(R.id.likes_list);
		assertEquals(_bob.getFacebook_name(), ((User) likes.getAdapter().getItem(0)).getFacebook_name());
		assertEquals(1, likes.getAdapter().getCount());

		d.dismiss();
		d = open(g);
		list = d.findViewById(R.id.comments_list);
		// Bob's comment at position 0 gives no menu, since Alice may only edit or delete her own.
		assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0));
		longPress(d, 1, 0);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		// A character outside Latin-1: the edit's PATCH body must go as UTF-8 like the other bodies.
		((EditText) shadowOf(edit).getView()).setText("great view \u2605");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SyncHeper.getInstance().sync(_app);
		assertEquals("great view \u2605", serverComment(uuid).getText());

		longPress(d, 1, 1);
		// The deletion shows on the device before any sync; the sync that follows removes it from
		// the server.
		assertEquals(1, list.getAdapter().getCount());
		SyncHeper.getInstance().sync(_app);
		try
		{
			serverComment(uuid);
			throw new AssertionError("comment still on the server");
		}
		catch (FileNotFoundException expected) {}
	}
}
