package io.crossroad.app.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import de.greenrobot.event.EventBus;

import io.crossroad.app.R;
import io.crossroad.app.controllers.BaseController;
import io.crossroad.app.controllers.FriendController;
import io.crossroad.app.controllers.MenuController;
import io.crossroad.app.controllers.NotificationController;
import io.crossroad.app.controllers.OptionsController;
import io.crossroad.app.controllers.TimeLineController;
import io.crossroad.app.utils.Logger;

/**
 * One event. A side menu panel switches between the event screens: Timeline, Friends,
 * Notifications and Options (menu index 0..3). The event id comes in EXTRA_EVENT_KEY.
 */
public class EventActivity extends Activity implements AdapterView.OnItemClickListener
{
	public static final String	EXTRA_EVENT_KEY		= "EXTRA_EVENT_KEY";

	public static final int		SCREEN_TIMELINE			= 0;
	public static final int		SCREEN_FRIENDS			= 1;
	public static final int		SCREEN_NOTIFICATIONS	= 2;
	public static final int		SCREEN_OPTIONS			= 3;

	private long				_eventId;
	private View				_menuPanel;
	private MenuController		_menuController;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event);
		_eventId = getIntent().getLongExtra(EXTRA_EVENT_KEY, 0);
		Logger.l("event " + _eventId);
		_menuPanel = findViewById(R.id.menu_panel);

		_menuController = new MenuController(this);
		_menuController.setListener(this).setEventId(_eventId).init();

		// A restored activity gets its current screen back from the fragment manager.
		if (savedInstanceState == null)
			displayView(SCREEN_TIMELINE);
	}

	/**
	 * Opens the side menu panel.
	 */
	public void openDrawer()
	{
		_menuPanel.setVisibility(View.VISIBLE);
	}

	/**
	 * Closes the side menu panel and shows the screen at this menu index.
	 */
	public void displayView(int position)
	{
		_menuPanel.setVisibility(View.GONE);
		// The screen shown is kept: a new timeline would be built before the old one is
		// destroyed, and the old one's onDestroy clears the media list the new one loaded.
		ScreenFragment current = (ScreenFragment)getFragmentManager().findFragmentById(R.id.event_content);
		if (current != null && current.getScreen() == position)
			return;
		getFragmentManager().beginTransaction().replace(R.id.event_content, ScreenFragment.newInstance(position, _eventId)).commit();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		displayView(position);
	}

	@Override
	public void onBackPressed()
	{
		// The back key closes an open menu before it leaves the event.
		if (_menuPanel.getVisibility() == View.VISIBLE)
			_menuPanel.setVisibility(View.GONE);
		else
			super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// MenuController registers itself on the EventBus in init.
		EventBus.getDefault().unregister(_menuController);
	}

	/**
	 * One event screen: it inflates the screen layout, builds its controller with the root view,
	 * and forwards the lifecycle and activity results to it.
	 */
	public static class ScreenFragment extends Fragment
	{
		private static final String	ARG_SCREEN	= "ARG_SCREEN";
		private static final String	ARG_EVENT	= "ARG_EVENT";

		private BaseController		_controller;

		public static ScreenFragment newInstance(int screen, long eventId)
		{
			ScreenFragment fragment = new ScreenFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SCREEN, screen);
			args.putLong(ARG_EVENT, eventId);
			fragment.setArguments(args);
			return (fragment);
		}

		public int getScreen()
		{
			return (getArguments().getInt(ARG_SCREEN));
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			int screen = getScreen();
			long eventId = getArguments().getLong(ARG_EVENT);
			View rootView;
			switch (screen)
			{
				case SCREEN_FRIENDS:
					rootView = inflater.inflate(R.layout.fragment_friends, container, false);
					_controller = new FriendController(getActivity(), rootView, this, eventId);
					break;
				case SCREEN_NOTIFICATIONS:
					rootView = inflater.inflate(R.layout.fragment_notifications, container, false);
					_controller = new NotificationController(getActivity(), rootView, this, eventId);
					break;
				case SCREEN_OPTIONS:
					rootView = inflater.inflate(R.layout.fragment_options, container, false);
					_controller = new OptionsController(getActivity(), rootView, this, eventId);
					break;
				default:
					rootView = inflater.inflate(R.layout.fragment_timeline, container, false);
					_controller = new TimeLineController(getActivity(), rootView, this, eventId);
					break;
			}
			_controller.init();
			if (_controller instanceof TimeLineController)
			{
				// The timeline opens the gallery on the intent's media once; a timeline shown
				// again later starts plain.
				getActivity().getIntent().removeExtra("EXTRA_MEDIA");
				getActivity().getIntent().removeExtra("EXTRA_COMMENT");
			}
			return (rootView);
		}

		@Override
		public void onResume()
		{
			super.onResume();
			_controller.onResume();
		}

		@Override
		public void onPause()
		{
			super.onPause();
			_controller.onPause();
		}

		@Override
		public void onDestroy()
		{
			super.onDestroy();
			_controller.onDestroy();
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			super.onActivityResult(requestCode, resultCode, data);
			_controller.onActivityResult(requestCode, resultCode, data);
		}
	}
}
