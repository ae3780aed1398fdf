/*
 * Covers the event Options screen, run against the stub server. Each test builds an event on the
 * server with one account and brings it to this device by a sync. It then works the screen's
 * buttons and confirmation dialogs, idling the main looper so posted work finishes. Changes made
 * here reach the server only by a later sync, so they are checked through the member's view of the
 * member's event list.
 */
package io.crossroad.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import io.crossroad.app.activities.EventActivity;
import io.crossroad.app.dao.NetworkHelper;
import io.crossroad.app.model.Event;
import io.crossroad.app.model.Media;
import io.crossroad.app.model.User;
import io.crossroad.app.service.SyncHeper;
import io.crossroad.app.utils.helpers.DBHelper;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The event's Options screen (OptionsController, SelectCoverDialog, CrossbookExport). */
public class EventOptionsTest extends AppTest
{
	/** The owner's event on the server, the member in it by an accepted invite, and the member's pictures. */
	private String sharedEvent(User owner, User member, String title, int pictures) throws Exception
	{
		// The owner creates the event and invites the member, who accepts. Every picture is then
		// posted by the member, with a null date meaning now.
		String uuid = serverEvent(owner, title, null);
		serverJoin(owner, uuid, member);
		for (int i = 0; i < pictures; i++)
			serverPicture(member, uuid, null);
		return uuid;
	}

	/** The server's view of the event as one of its members sees it, or null when gone. */
	private static JsonElement serverView(User member, String uuid) throws Exception
	{
		// Scans the member's event list for the uuid. A deleted event, or one the member left, is
		// not found and gives null.
		for (JsonElement e : JsonParser.parseString(new NetworkHelper().executeWebRequest(API + "me/events/",
				member.getAuth_token()).getData()).getAsJsonArray())
			if (e.getAsJsonObject().get("uuid").getAsString().equals(uuid))
				return e;
		return null;
	}

	/** Brings the event to this device by the sync and opens its Options screen. */
	private EventActivity openOptions(String uuid)
	{
		// Launching first lets the sync run as the signed-in app does. The event must already
		// exist on the server, or getEvent gives nothing to open.
		launch();
		SyncHeper.getInstance().sync(_app);
		Event event = DBHelper.getInstance(_app).getEvent(uuid);
		EventActivity activity = Robolectric.buildActivity(EventActivity.class, new Intent(_app, EventActivity.class)
				.putExtra(EventActivity.EXTRA_EVENT_KEY, event.getId())).setup().get();
		activity.displayView(EventActivity.SCREEN_OPTIONS);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static void rename(EventActivity activity, String title)
	{
		// Rename goes through an alert dialog with a title field, confirmed with its positive
		// button.
		activity.findViewById(R.id.rename_btn).performClick();
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.title)).setText(title);
		confirm();
	}

	private static void confirm()
	{
		// Idling the looper lets the work posted by the confirmation finish before the caller
		// checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void ownerRenamesChangesCoverExportsAndDeletes() throws Exception
	{
		User alice = signIn(ALICE), bob = serverLogin(BOB);
		String uuid = sharedEvent(alice, bob, "Summer party", 2);
		EventActivity activity = openOptions(uuid);
		DBHelper db = DBHelper.getInstance(_app);
		assertEquals(2, db.getMedias(db.getEvent(uuid)).size());

		// An empty title is ignored; the old title stays.
		rename(activity, "");
		assertEquals("Summer party", db.getEvent(uuid).getTitle());
		rename(activity, "Lake trip");
		assertEquals("Lake trip", db.getEvent(uuid).getTitle());
		assertEquals("Lake trip", ((TextView) activity.findViewById(R.id.menu_title)).getText().toString());
		SyncHeper.getInstance().sync(_app);
		assertEquals("Lake trip", serverView(bob, uuid).getAsJsonObject().get("title").getAsString());

		// The Options screen is shown again before the next button is used.
		activity.displayView(EventActivity.SCREEN_OPTIONS);
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.change_cover_btn).performClick();
		Dialog cover = ShadowDialog.getLatestDialog();
		GridView grid = (GridView) cover.findViewById(R.id.medias);
		// The dialog fills its grid asynchronously, so the test waits for the adapter first.
		waitFor(() -> grid.getAdapter() != null);
		// Item 1 is picked so that the chosen cover is not simply the first picture.
		Media chosen = (Media) grid.getAdapter().getItem(1);
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.media_preview).performClick();
		cover.findViewById(R.id.done_btn).performClick();
		assertEquals(chosen.getUuid(), db.getEvent(uuid).getCover());
		assertEquals(chosen.getFinalUri(), activity.findViewById(R.id.menu_cover).getTag());
		SyncHeper.getInstance().sync(_app);
		assertEquals(chosen.getUuid(), serverView(bob, uuid).getAsJsonObject().get("cover").getAsString());

		activity.findViewById(R.id.export_btn).performClick();
		confirm();
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		// Export writes one file per picture into DCIM. Each name is the title with the space
		// replaced by an underscore, plus a 1-based index: two pictures give Lake_trip1.jpg and
		// Lake_trip2.jpg. The test waits for the last file, then checks the first is not empty.
		waitFor(() -> new File(dcim, "Lake_trip2.jpg").exists());
		assertTrue(new File(dcim, "Lake_trip1.jpg").length() > 0);

		activity.findViewById(R.id.delete_btn).performClick();
		confirm();
		// Deleting closes the screen at once, but the server and the local database only drop the
		// event after the sync.
		assertTrue(activity.isFinishing());
		SyncHeper.getInstance().sync(_app);
		assertNull(serverView(bob, uuid));
		assertNull(db.getEvent(uuid));
	}

	@Test
	public void memberWhoIsNotOwnerCannotRenameOrChangeCover() throws Exception
	{
		// Here Bob is signed in on this device and Alice owns the event. Rename and cover change
		// are hidden, while delete stays available to a member.
		User alice = serverLogin(ALICE), bob = signIn(BOB);
		EventActivity activity = openOptions(sharedEvent(alice, bob, "Picnic", 0));
		assertEquals(View.GONE, activity.findViewById(R.id.rename_btn).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.change_cover_btn).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.delete_btn).getVisibility());
	}

	@Test
	public void coverDialogStartsWithTheCurrentCoverChecked() throws Exception
	{
		User alice = signIn(ALICE), bob = serverLogin(BOB);
		String uuid = sharedEvent(alice, bob, "Ski week", 2);
		launch();
		SyncHeper.getInstance().sync(_app);
		DBHelper db = DBHelper.getInstance(_app);
		String cover = db.getMedias(db.getEvent(uuid)).get(1).getUuid();
		// Alice changes the cover from another device, after the first sync. The second sync in
		// openOptions has to bring it in before the dialog opens.
		new NetworkHelper().executeWebPost(API + "event/" + uuid, "{\"cover\":\"" + cover + "\"}", alice.getAuth_token());
		EventActivity activity = openOptions(uuid);
		assertEquals(cover, db.getEvent(uuid).getCover());
		activity.findViewById(R.id.change_cover_btn).performClick();
		GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.medias);
		waitFor(() -> grid.getAdapter() != null);
		// Only the current cover's cell, index 1, shows the check image.
		assertNull(((ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.media_check)).getDrawable());
		assertNotNull(((ImageView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.media_check)).getDrawable());
	}

	@Test
	public void renameBeyondLatin1ReachesTheServerIntact() throws Exception
	{
		User alice = signIn(ALICE), bob = serverLogin(BOB);
		String uuid = sharedEvent(alice, bob, "Trip", 0);
		// Accented Latin letters and Cyrillic must both survive the request body and the server's
		// JSON.
		rename(openOptions(uuid), "Été à Москва");
		SyncHeper.getInstance().sync(_app);
		assertEquals("Été à Москва", serverView(bob, uuid).getAsJsonObject().get("title").getAsString());
	}

	@Test
	public void renameThenDeleteBeforeTheSyncLeavesTheSyncWorking() throws Exception
	{
		User alice = signIn(ALICE), bob = serverLogin(BOB);
		// The event is renamed and then deleted before any sync, so the sync later finds a pending
		// rename for an event that is gone.
		EventActivity activity = openOptions(sharedEvent(alice, bob, "Brunch", 0));
		rename(activity, "Late brunch");
		activity.displayView(EventActivity.SCREEN_OPTIONS);
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.delete_btn).performClick();
		confirm();
		// A second event made on the server afterwards shows the sync still completes. It must
		// bring this event to the device despite the leftover rename.
		String other = sharedEvent(alice, bob, "Dinner", 0);
		SyncHeper.getInstance().sync(_app);
		assertNotNull(DBHelper.getInstance(_app).getEvent(other));
	}
}
