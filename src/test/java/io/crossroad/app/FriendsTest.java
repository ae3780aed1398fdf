/*
 * Tests creating an event with invited friends and showing an event's members, from the screens
 * down to the local database and the stub server. The helpers read the friend picker's rows by
 * name through its adapter. They drive a picker that a screen opened for a result and hand that
 * result back, and they fetch an account's waiting invitations from the server. The tests cover
 * how the picker merges friends and filters them, how a new event and its invites are stored and
 * later sent by the home or by a sync, and the Friends screen before and after an invitee accepts.
 */
package io.crossroad.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import io.crossroad.app.activities.AddFriendActivity;
import io.crossroad.app.activities.EventActivity;
import io.crossroad.app.activities.EventCreateActivity;
import io.crossroad.app.activities.MainActivity;
import io.crossroad.app.dao.NetworkHelper;
import io.crossroad.app.model.Event;
import io.crossroad.app.model.User;
import io.crossroad.app.service.SyncHeper;
import io.crossroad.app.utils.helpers.DBHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** New event, friend picker and event members, through the activities and the stub server. */
public class FriendsTest extends AppTest
{
	/** The names the picker's list shows, as its rows show them. */
	static List<String> shown(ListView list)
	{
		// Builds each row through the adapter's getView with no recycled view and reads its
		// friend_name text, so the order is the adapter's and a friend without a name shows as an
		// empty string.
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.friend_name)).getText().toString());
		return names;
	}

	/** The picker's row of that name. */
	static CheckBox row(ListView list, String name)
	{
		// The name must be among the shown rows, so callers filter first. The row is rebuilt from
		// the adapter on each call, so a check made by clicking one built view is seen by a later
		// call only if the click reached the adapter's data.
		int i = shown(list).indexOf(name);
		return (CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.friend_check);
	}

	static void search(AddFriendActivity picker, String text, String... expected) throws Exception
	{
		((EditText) picker.findViewById(R.id.search)).setText(text);
		ListView list = (ListView) picker.findViewById(R.id.friends_list);
		// The rows are compared as sets, so order does not matter, and the wait allows the filter
		// to take effect after setText returns.
		waitFor(() -> new HashSet<>(shown(list)).equals(new HashSet<>(Arrays.asList(expected))));
	}

	/** Opens the picker a screen asked for, waits for the server's friends, checks the named ones and hands back its result. */
	static void pick(Activity from, String... names) throws Exception
	{
		// Builds the picker from the very intent the screen started for a result, so the extras
		// the screen passed reach it.
		IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
		AddFriendActivity picker = Robolectric.buildActivity(AddFriendActivity.class, asked.intent).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.friends_list);
		// The stub server gives three friends for the accounts that use this helper, and the wait
		// ends once all three are loaded.
		waitFor(() -> list.getAdapter().getCount() == 3);
		for (String name : names)
			row(list, name).performClick();
		picker.findViewById(R.id.done_btn).performClick();
		assertTrue(picker.isFinishing());
		// Delivers the picker's result code and intent back to the calling screen, as the platform
		// would after the picker finishes.
		shadowOf(from).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	static List<String> firstNames(List<User> users)
	{
		List<String> names = new ArrayList<>();
		for (User u : users)
			names.add(u.getFirstname());
		return names;
	}

	static String waiting(String account) throws Exception
	{
		// Logs the account in on the server and returns its waiting invites as raw text, in which
		// the tests look for an event uuid.
		return new NetworkHelper().executeWebRequest(API + "me/invites/waiting", serverLogin(account).getAuth_token()).getData();
	}

	@Test
	public void pickerMergesServerFriendsFiltersAndKeepsChecks() throws Exception
	{
		User chloe = signIn(CHLOE);
		User david = serverLogin(DAVID);
		DBHelper.getInstance(_app).addUser(david);
		DBHelper.getInstance(_app).addFriend(chloe, david);
		// A stored friend without a name.
		User nameless = new User();
		nameless.setUuid("nameless");
		DBHelper.getInstance(_app).addUser(nameless);
		DBHelper.getInstance(_app).addFriend(chloe, nameless);
		Intent open = new Intent(_app, AddFriendActivity.class).putExtra(AddFriendActivity.EXTRA_CROSSBOOK_TITLE, "Trip");
		AddFriendActivity picker = Robolectric.buildActivity(AddFriendActivity.class, open).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.friends_list);
		// Four rows: the server's friends merged with the two stored ones, and each name appears
		// once.
		waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals(new HashSet<>(Arrays.asList("", "Alice Martin", "Bob Durand", "David Moreau")), new HashSet<>(shown(list)));

		// The search ignores case on the shown name, so "ali" and "DAV" each narrow the list to
		// one row.
		search(picker, "ali", "Alice Martin");
		row(list, "Alice Martin").performClick();
		search(picker, "DAV", "David Moreau");
		row(list, "David Moreau").performClick();
		// Clearing the search brings back every row, and the checks made while the list was
		// filtered are still set.
		search(picker, "", "", "Alice Martin", "Bob Durand", "David Moreau");
		assertTrue(row(list, "Alice Martin").isChecked());
		assertFalse(row(list, "Bob Durand").isChecked());

		picker.findViewById(R.id.done_btn).performClick();
		String[] ids = shadowOf(picker).getResultIntent().getStringArrayExtra(AddFriendActivity.EXTRA_FRIENDS);
		assertEquals(new HashSet<>(Arrays.asList(serverLogin(ALICE).getUuid(), david.getUuid())), new HashSet<>(Arrays.asList(ids)));
	}

	@Test
	public void newEventWithTwoFriendsIsStoredAndReachesTheServer() throws Exception
	{
		User alice = signIn(ALICE);
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.findViewById(R.id.add_btn).performClick();
		IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
		EventCreateActivity create = Robolectric.buildActivity(EventCreateActivity.class, asked.intent).setup().get();
		DBHelper db = DBHelper.getInstance(_app);

		// An empty title is ignored.
		create.findViewById(R.id.done_btn).performClick();
		// Done with an empty title neither finishes the screen nor stores an event.
		assertFalse(create.isFinishing());
		assertEquals(0, db.getUserEvents(alice).size());

		create.findViewById(R.id.add_friends_button).performClick();
		pick(create, "Bob Durand", "Chloe Petit");
		assertEquals("2 friends invited", ((TextView) create.findViewById(R.id.invited)).getText().toString());
		((EditText) create.findViewById(R.id.title)).setText("Picnic");
		create.findViewById(R.id.done_btn).performClick();
		assertTrue(create.isFinishing());
		long id = shadowOf(create).getResultIntent().getLongExtra("EXTRA_EVENT", -1);
		Event event = db.getEvent(id);
		assertEquals("Picnic", event.getTitle());
		// Invitees are not members yet: only the owner is a member, and the two invites wait as
		// unsent.
		assertEquals(Arrays.asList("Alice"), firstNames(db.getMembers(alice, event)));
		assertEquals(2, db.getUnsentInvites(alice, id).size());

		// With no friend picked, the owner is still the event's member.
		EventCreateActivity alone = Robolectric.buildActivity(EventCreateActivity.class).setup().get();
		((EditText) alone.findViewById(R.id.title)).setText("Alone");
		alone.findViewById(R.id.done_btn).performClick();
		Event aloneEvent = db.getEvent(shadowOf(alone).getResultIntent().getLongExtra("EXTRA_EVENT", -1));
		assertEquals(Arrays.asList("Alice"), firstNames(db.getMembers(alice, aloneEvent)));
		// The back key in the title field closes the screen, and is handled there.
		EventCreateActivity back = Robolectric.buildActivity(EventCreateActivity.class).setup().get();
		// dispatchKeyEventPreIme returns true when the title field consumes the back key before
		// the input method does.
		assertTrue(back.findViewById(R.id.title).dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertTrue(back.isFinishing());

		// The home sends the event and its invites, and opens the event.
		shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(create).getResultIntent());
		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals(id, opened.getLongExtra(EventActivity.EXTRA_EVENT_KEY, 0));
		waitFor(() -> db.getUnsentInvites(alice, id).isEmpty());
		// The event gets a server uuid once it is sent, and each invitee's waiting list holds that
		// uuid.
		assertTrue(db.getEvent(id).getUuid() != null);
		assertTrue(waiting(BOB).contains(db.getEvent(id).getUuid()));
		assertTrue(waiting(CHLOE).contains(db.getEvent(id).getUuid()));
	}

	@Test
	public void invitesOfAnEventNotYetSentSurviveTheSyncThatSendsIt() throws Exception
	{
		signIn(BOB);
		EventCreateActivity create = Robolectric.buildActivity(EventCreateActivity.class).setup().get();
		create.findViewById(R.id.add_friends_button).performClick();
		pick(create, "David Moreau");
		((EditText) create.findViewById(R.id.title)).setText("Offline");
		create.findViewById(R.id.done_btn).performClick();
		long id = shadowOf(create).getResultIntent().getLongExtra("EXTRA_EVENT", -1);

		// The home never sent it (e.g. no network then); the next sync sends the event and its invite.
		SyncHeper.getInstance().sync(_app);
		String uuid = DBHelper.getInstance(_app).getEvent(id).getUuid();
		assertTrue(uuid != null);
		assertTrue(waiting(DAVID).contains(uuid));
	}

	@Test
	public void membersShowAndAnInvitedFriendReachesTheServer() throws Exception
	{
		User david = signIn(DAVID);
		// The event is made on the server and pulled in by the sync, so its local id is looked up
		// by uuid.
		String uuid = serverEvent(david, "Concert", null);
		SyncHeper.getInstance().sync(_app);
		long id = DBHelper.getInstance(_app).getEvent(uuid).getId();

		ActivityController<EventActivity> started = Robolectric.buildActivity(EventActivity.class, new Intent(_app, EventActivity.class).putExtra(EventActivity.EXTRA_EVENT_KEY, id)).setup();
		EventActivity screen = started.get();
		screen.displayView(EventActivity.SCREEN_FRIENDS);
		// displayView shows the Friends screen after a delay, hence the wait for its grid.
		waitFor(() -> screen.findViewById(R.id.friends_gridview) != null);
		GridView grid = (GridView) screen.findViewById(R.id.friends_gridview);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_overlay).getVisibility());

		screen.findViewById(R.id.invite_view).performClick();
		pick(screen, "Bob Durand");
		// A failed request counts as not yet, so the poll goes on trying.
		waitFor(() -> {
			try { return waiting(BOB).contains(uuid); } catch (Exception e) { return false; }
		});

		// Bob accepts on his device; after David's next sync the Friends screen shows both.
		serverAccept(serverLogin(BOB), uuid);
		SyncHeper.getInstance().sync(_app);
		// Pausing and resuming the screen reloads the members from the synced data, so the grid is
		// looked up again afterwards.
		started.pause().resume();
		GridView members = (GridView) screen.findViewById(R.id.friends_gridview);
		assertEquals(2, members.getAdapter().getCount());
		List<String> names = new ArrayList<>();
		for (int i = 0; i < 2; i++)
			names.add(((TextView) members.getAdapter().getView(i, null, members).findViewById(R.id.friend_name)).getText().toString());
		assertEquals(new HashSet<>(Arrays.asList("David", "Bob")), new HashSet<>(names));
		assertEquals(View.GONE, screen.findViewById(R.id.empty_overlay).getVisibility());
	}
}
