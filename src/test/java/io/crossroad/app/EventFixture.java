package io.crossroad.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import io.crossroad.app.activities.EventActivity;
import io.crossroad.app.activities.GalleryActivity;
import io.crossroad.app.dao.NetworkHelper;
import io.crossroad.app.model.Event;
import io.crossroad.app.model.Media;
import io.crossroad.app.model.Revision;
import io.crossroad.app.model.User;
import io.crossroad.app.service.SyncHeper;
import io.crossroad.app.utils.ImageCache;
import io.crossroad.app.utils.helpers.DBHelper;

import java.io.File;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * An event as this device gets it: Alice signed in here made it on her other device and invited
 * Bob, who joined; each posted a picture through the server (Bob's older, liked and commented on by
 * him); this device's sync brought it all. Bob's and Alice's other device's calls are theirs.
 */
abstract class EventFixture extends AppTest
{
	static final String OLD = "2024-05-01 10:00:00", NEW = "2024-06-01 10:00:00";

	User _alice, _bob;
	Event _event;
	String _bobPic, _alicePic;

	void makeEvent(String title) throws Exception
	{
		_alice = signIn(ALICE);
		launch();
		_bob = serverLogin(BOB);
		String uuid = serverEvent(_alice, title, null), b = _bob.getAuth_token();
		serverJoin(_alice, uuid, _bob);
		_bobPic = serverPicture(_bob, uuid, OLD);
		new NetworkHelper().executeWebPut(API + "photo/" + _bobPic + "/likes", "", b);
		new NetworkHelper().executeWebPost(API + "photo/" + _bobPic + "/comments", "{\"text\":\"nice\"}", b);
		_alicePic = serverPicture(_alice, uuid, NEW);
		SyncHeper.getInstance().sync(_app);
		_event = DBHelper.getInstance(_app).getEvent(uuid);
	}

	/** A picture imported on this device and not sent yet, stored as AddMediaDialog stores one. */
	Media localPicture(Event event) throws Exception
	{
		DBHelper db = DBHelper.getInstance(_app);
		Media m = new Media();
		m.setFilename(jpeg(new File(ImageCache.getCacheFolderPath(), "local" + System.nanoTime() + ".img")).getPath());
		m.setCreatedAt(m.getCurrentDate());
		m.setOwnerId(_alice.getUuid());
		m.setId(db.addMedia(m));
		db.addEventMedia(event, m);
		return m;
	}

	/** The event's timeline on the server, as Bob's app reads it. */
	List<Revision> serverTimeline() throws Exception
	{
		return GSON.fromJson(new NetworkHelper().executeWebRequest(API + "timeline/" + _event.getUuid(), _bob.getAuth_token()).getData(),
				new TypeToken<List<Revision>>(){}.getType());
	}

	static boolean shows(ImageView v)
	{
		return v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap() != null;
	}

	/** Taps the timeline's picture at this position and opens the gallery it starts. */
	static GalleryActivity gallery(EventActivity a, int position)
	{
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = a.getFragmentManager().findFragmentById(R.id.event_content).getView().findViewById(R.id.timeline_gridview);
		grid.performItemClick(grid.getChildAt(position), position, position);
		return Robolectric.buildActivity(GalleryActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
	}

	static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	ActivityController<EventActivity> openEvent(Intent extras)
	{
		Intent i = new Intent(_app, EventActivity.class).putExtra(EventActivity.EXTRA_EVENT_KEY, _event.getId());
		if (extras != null)
			i.putExtras(extras);
		return Robolectric.buildActivity(EventActivity.class, i).setup();
	}
}
