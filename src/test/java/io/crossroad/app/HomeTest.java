/*
 * Runs the home screen against the stub server. Events made on the server reach the grid through a
 * sync on a background thread, newest first, and a change notification on the database's harsh
 * observer URI reloads the grid. Taps open EventActivity with the event's id, and a later sync
 * shows a new-picture badge on the header. A second test accepts a pending invitation from the
 * invites pager and checks that the event appears locally and that the user is a member on the
 * server.
 */
package io.crossroad.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import io.crossroad.app.activities.EventActivity;
import io.crossroad.app.activities.MainActivity;
import io.crossroad.app.dao.NetworkHelper;
import io.crossroad.app.model.Event;
import io.crossroad.app.model.User;
import io.crossroad.app.service.SyncHeper;
import io.crossroad.app.utils.helpers.DBHelper;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Events home and answering invitations, through MainActivity and the stub server. */
public class HomeTest extends AppTest
{
	/**
	 * The unchecked cast takes the type the caller assigns to, so a wrong type fails with
	 * ClassCastException at the call site.
	 */
	static <T extends View> T view(MainActivity a, int id)
	{
		return (T) a.findViewById(id);
	}

	@Test
	public void homeShowsEventsReloadsOnChangeAndOpensOne() throws Exception
	{
		User chloe = signIn(CHLOE);
		launch();
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Hello Chloe", ((TextView) view(home, R.id.welcome)).getText().toString());
		assertEquals(View.VISIBLE, view(home, R.id.empty_overlay).getVisibility());

		// Chloe makes two events from another device; the sync stores them and notifies the home.
		serverEvent(chloe, "Older", "2020-01-01 10:00:00");
		serverEvent(chloe, "Newer", "2021-01-01 10:00:00");
		// The sync runs on its own thread, and the grid is polled until its adapter holds both
		// events.
		new Thread(() -> SyncHeper.getInstance().sync(home)).start();
		GridView grid = view(home, R.id.event_gridview);
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		assertEquals(View.GONE, view(home, R.id.empty_overlay).getVisibility());
		View header = grid.getAdapter().getView(0, null, grid);
		assertEquals("Newer", ((TextView) header.findViewById(R.id.event_title)).getText().toString());
		View row = grid.getAdapter().getView(1, null, grid);
		assertEquals("Older", ((TextView) row.findViewById(R.id.event_title)).getText().toString());

		// A harsh notification after a local change reloads the grid.
		List<Event> events = DBHelper.getInstance(home).getUserEvents(chloe);
		// The test does not rely on the order getUserEvents returns; it picks the event by title.
		Event newer = events.get(0).getTitle().equals("Newer") ? events.get(0) : events.get(1);
		newer.setTitle("Renamed");
		DBHelper.getInstance(home).updateEvent(newer);
		// The local update is followed by an explicit notification on the harsh URI, and that
		// notification is what makes the home reload here.
		home.getContentResolver().notifyChange(DBHelper.DB_HARSH_OBSERVER_URI, null);
		waitFor(() -> "Renamed".equals(((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.event_title)).getText().toString()));

		// A tap opens that event: the header, then the row below it.
		Event older = events.get(0) == newer ? events.get(1) : events.get(0);
		// The header is clicked with id -1 yet still opens the newer event, so the home finds the
		// event by position.
		grid.performItemClick(header, 0, -1);
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(EventActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(newer.getId(), open.getLongExtra(EventActivity.EXTRA_EVENT_KEY, 0));
		grid.performItemClick(row, 1, grid.getAdapter().getItemId(1));
		assertEquals(older.getId(), shadowOf(home).getNextStartedActivity().getLongExtra(EventActivity.EXTRA_EVENT_KEY, 0));

		// Bob joins the header's event and adds a picture, which becomes its cover: the sync's
		// smooth reload shows the header's badge and the server's title, without a pull.
		User bob = serverLogin(BOB);
		serverJoin(chloe, newer.getUuid(), bob);
		String pic = serverPicture(bob, newer.getUuid(), null);
		// Sets the picture as the event's cover on the server by posting JSON with the owner's
		// token.
		new NetworkHelper().executeWebPost(API + "event/" + newer.getUuid(), "{\"cover\":\"" + pic + "\"}", chloe.getAuth_token());
		View badge = header.findViewById(R.id.new_picture);
		assertEquals(View.GONE, badge.getVisibility());
		new Thread(() -> SyncHeper.getInstance().sync(home)).start();
		waitFor(() -> badge.getVisibility() == View.VISIBLE);
		// After the sync the title is the server's again, replacing the local rename.
		assertEquals("Newer", ((TextView) header.findViewById(R.id.event_title)).getText().toString());
		// Opening the header's event clears its badge.
		grid.performItemClick(header, 0, -1);
		assertEquals(View.GONE, badge.getVisibility());
	}

	@Test
	public void acceptedInviteReachesTheServerAndItsEventComes() throws Exception
	{
		User bob = serverLogin(BOB);
		User alice = signIn(ALICE);
		String party = serverEvent(bob, "Bob's party", null);
		serverInvite(bob, party, alice);

		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		View invites = view(home, R.id.invites);
		// The invites strip appears only after the invitation arrives from the server, hence both
		// waits.
		waitFor(() -> invites.getVisibility() == View.VISIBLE);
		ViewPager pager = view(home, R.id.invites_pager);
		waitFor(() -> pager.getChildCount() > 0);
		TextView text = (TextView) ((ViewGroup) pager.getChildAt(0)).findViewById(R.id.invite);
		assertEquals("Bob Durand invites you to Bob's party", text.getText().toString());

		view(home, R.id.accept_btn).performClick();
		GridView grid = view(home, R.id.event_gridview);
		// Accepting hides the strip and brings the event into the grid as its only entry.
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
		assertEquals(View.GONE, invites.getVisibility());
		View header = grid.getAdapter().getView(0, null, grid);
		assertEquals("Bob's party", ((TextView) header.findViewById(R.id.event_title)).getText().toString());
		// On the server Alice is now a member of Bob's event.
		String mine = new NetworkHelper().executeWebRequest(API + "me/events/", alice.getAuth_token()).getData();
		assertTrue(mine.contains(party));
	}
}
