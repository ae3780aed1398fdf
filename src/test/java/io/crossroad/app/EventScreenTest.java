package io.crossroad.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import io.crossroad.app.activities.CommentDialog;
import io.crossroad.app.activities.EventActivity;
import io.crossroad.app.activities.GalleryActivity;
import io.crossroad.app.activities.MainActivity;
import io.crossroad.app.dao.NetworkHelper;
import io.crossroad.app.messaging.MessageMenu;
import io.crossroad.app.model.Event;
import io.crossroad.app.model.Media;
import io.crossroad.app.utils.ImageCache;
import io.crossroad.app.utils.helpers.DBHelper;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class EventScreenTest extends EventFixture
{
	static View screen(EventActivity a)
	{
		shadowOf(Looper.getMainLooper()).idle();
		return a.getFragmentManager().findFragmentById(R.id.event_content).getView();
	}

	static int screenIndex(EventActivity a)
	{
		screen(a);
		return ((EventActivity.ScreenFragment) a.getFragmentManager().findFragmentById(R.id.event_content)).getScreen();
	}

	/** Header with title, date and first picture; each screen's menu button and the menu switch screens; MessageMenu reloads. */
	@Test
	public void menuHeaderAndScreens() throws Exception
	{
		makeEvent("Beach");
		EventActivity a = openEvent(null).get();
		DBHelper db = DBHelper.getInstance(_app);
		assertEquals("Beach", ((TextView) a.findViewById(R.id.menu_title)).getText().toString());
		assertEquals(_event.getCreatedAtUX(), ((TextView) a.findViewById(R.id.menu_date)).getText().toString());
		ImageView cover = a.findViewById(R.id.menu_cover);
		waitFor(() -> shows(cover));
		assertEquals(db.getMedia(_bobPic).getUrl(), cover.getTag());

		View panel = a.findViewById(R.id.menu_panel);
		ListView menu = a.findViewById(R.id.menu_list);
		assertEquals(0, screenIndex(a));
		for (int i : new int[] { 1, 2, 3, 0 })
		{
			screen(a).findViewById(R.id.open_menu_btn).performClick();
			assertEquals(View.VISIBLE, panel.getVisibility());
			menu.performItemClick(null, i, i);
			assertEquals(i, screenIndex(a));
			assertEquals(View.GONE, panel.getVisibility());
		}

		// A cover not yet on this device (Bob's new picture, not in the timeline yet) is fetched,
		// and the first picture doesn't take its place.
		Media fresh = GSON.fromJson(new NetworkHelper().executeWebRequest(API + "photo/xl/"
				+ serverPicture(_bob, _event.getUuid(), null), _bob.getAuth_token()).getData(), Media.class);
		db.addMedia(fresh);
		_event.setTitle("Beach 2014");
		_event.setCover(fresh.getUuid());
		db.updateEvent(_event);
		Drawable first = cover.getDrawable();
		EventBus.getDefault().post(new MessageMenu());
		assertEquals("Beach 2014", ((TextView) a.findViewById(R.id.menu_title)).getText().toString());
		waitFor(() -> fresh.getUrl().equals(cover.getTag()) && shows(cover) && cover.getDrawable() != first);

		// The same in the event's row on the home, below a newer event.
		Event later = new Event();
		later.setTitle("Later");
		later.setCreatedAt("2099-01-01 10:00:00");
		db.addEvent(_alice, later);
		assertTrue(new File(ImageCache.getCacheFolderPath() + ImageCache.getFullFilename(fresh.getUrl())).delete());
		GridView home = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.event_gridview);
		// The class's other tests made events of Alice's too, maybe in the same second as this one,
		// so the row is found by its event.
		View item = null;
		for (int i = 1; i < home.getChildCount(); i++)
			if (Long.valueOf(_event.getId()).equals(home.getChildAt(i).findViewById(R.id.event_title).getTag()))
				item = home.getChildAt(i);
		ImageView row = item.findViewById(R.id.event_cover);
		assertEquals(fresh.getUrl(), row.getTag());
		waitFor(() -> fresh.getUrl().equals(row.getTag()) && shows(row));
	}

	/** The notifications screen shows, and its menu button opens the menu. */
	@Test
	public void notificationsScreen() throws Exception
	{
		makeEvent("Notes");
		EventActivity a = openEvent(null).get();
		a.displayView(EventActivity.SCREEN_NOTIFICATIONS);
		View root = screen(a);
		assertEquals(EventActivity.SCREEN_NOTIFICATIONS, screenIndex(a));
		assertTrue(root.isShown());
		root.findViewById(R.id.open_menu_btn).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.menu_panel).getVisibility());
	}

	/** Newest first; a tap opens the gallery there; EXTRA_MEDIA (and EXTRA_COMMENT) open it on that picture. */
	@Test
	public void timeline() throws Exception
	{
		makeEvent("Party");
		EventActivity a = openEvent(null).get();
		GridView grid = screen(a).findViewById(R.id.timeline_gridview);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(_alicePic, ((Media) grid.getAdapter().getItem(0)).getUuid());
		assertEquals(_bobPic, ((Media) grid.getAdapter().getItem(1)).getUuid());
		grid.performItemClick(null, 1, 1);
		Intent g = shadowOf(a).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), g.getComponent().getClassName());
		assertEquals(1, g.getIntExtra("EXTRA_POSITION", -1));

		long bobId = DBHelper.getInstance(_app).getMedia(_bobPic).getId();
		EventActivity b = openEvent(new Intent().putExtra("EXTRA_MEDIA", bobId).putExtra("EXTRA_COMMENT", 1L)).get();
		g = shadowOf(b).getNextStartedActivity();
		assertEquals(1, g.getIntExtra("EXTRA_POSITION", -1));
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, g).setup().get();
		assertEquals(1, ((android.support.v4.view.ViewPager) gallery.findViewById(R.id.gallery_pager)).getCurrentItem());
		assertTrue(ShadowDialog.getLatestDialog() instanceof CommentDialog);
	}
}
