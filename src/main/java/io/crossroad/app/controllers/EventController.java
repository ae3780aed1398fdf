/*
 * Drives the event list screen. It loads the user's events from the local database into a grid
 * whose header shows the first event, shows pending invites in a pager with accept and decline
 * buttons, and hides an empty overlay once events exist. refresh rebuilds the adapter from a
 * background database read, while smoothReload merges fresh rows into the current list.
 * Pull-to-refresh, content observers registered in onResume and removed in onPause, and two static
 * flags all set off these reloads. init must run before any reload, since both use the views and
 * list it sets.
 */
package io.crossroad.app.controllers;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.viewpagerindicator.CirclePageIndicator;

import io.crossroad.app.R;
import io.crossroad.app.activities.EventActivity;
import io.crossroad.app.activities.EventCreateActivity;
import io.crossroad.app.activities.LoginActivity;
import io.crossroad.app.activities.OptionsDialog;
import io.crossroad.app.adapters.EventAdapter;
import io.crossroad.app.adapters.InviteAdapter;
import io.crossroad.app.managers.StorageManager;
import io.crossroad.app.model.Event;
import io.crossroad.app.model.Invite;
import io.crossroad.app.service.SyncHeper;
import io.crossroad.app.utils.Logger;
import io.crossroad.app.utils.helpers.DBHelper;
import io.crossroad.app.utils.helpers.DeviceHelper;
import io.crossroad.app.utils.ui.HeaderGridView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EventController extends BaseController implements View.OnClickListener, AdapterView.OnItemClickListener, OptionsDialog.OnDisconnectListener
{
	private EventAdapter				_adapter;
	private List<Event>				_events;
	private List<Invite>			_invites;
	private HeaderGridView			_gridview;
	private View					_headerView;
	private CirclePageIndicator		_pagerIndicator;
	private ViewPager				_invitesPager;
	private View					_invitesView;
	private DbSmoothObserver		_smoothObserver;
	private DbDeleteObserver		_deleteObserver;
	/**
	 * Observers deliver onChange through this handler, so their callbacks run on the thread it was
	 * created on; its own handleMessage does nothing.
	 */
	private Handler					_observerHandler = new Handler()
	{
        @Override
        public void handleMessage(Message msg)
        {
        }
    };

	/**
	 * Reacts to changes at the smooth URI by merging stored rows into the list in place.
	 */
	class DbSmoothObserver extends ContentObserver
	{
		public DbSmoothObserver(Handler handler)
		{
			super(handler);
		}

		/*
		 * Called when data in the observed content provider changes.
		 */
		@Override
		public void onChange(boolean selfChange)
		{
			/*
			 * Delegates to the two-argument variant with a null URI.
			 */
			onChange(selfChange, null);
		}
		
		/*
		 * Called when data in the observed content provider changes.
		 */
		@Override
		public void onChange(boolean selfChange, Uri changeUri)
		{
			smoothReload();
		}
	}
	
	/**
	 * Reacts to changes at the harsh URI with a full refresh, which, unlike smoothReload, also
	 * drops events no longer stored.
	 */
	class DbDeleteObserver extends ContentObserver
	{
		public DbDeleteObserver(Handler handler)
		{
			super(handler);
		}

		/*
		 * Called when data in the observed content provider changes.
		 */
		@Override
		public void onChange(boolean selfChange)
		{
			/*
			 * Delegates to the two-argument variant with a null URI.
			 */
			onChange(selfChange, null);
		}
		
		/*
		 * Called when data in the observed content provider changes.
		 */
		@Override
		public void onChange(boolean selfChange, Uri changeUri)
		{
			refresh();
		}
	}

	/**
	 * onActivityResult acts only on results carrying this request code.
	 */
	public static final int		CODE_EVENT_CREATION	= 125;
	/**
	 * Static flags another screen can set before this one resumes; onResume runs the matching
	 * reload once and clears the flag.
	 */
	public static boolean		REFRESH				= false;
	public static boolean		REFRESH_FULL		= false;
	
	public EventController(Activity activity, boolean registerToNotifications, View rootView, Fragment fragment)
	{
		super(activity, registerToNotifications, rootView, fragment);
	}

	@Override
	public void init()
	{
		new DeviceHelper().sendDeviceInfo(this.getActivity());
		_events = DBHelper.getInstance(getActivity()).getUserEvents(_user);
		Event.sort(_events);
		_invitesView = _rootView.findViewById(R.id.invites);
		_invitesPager = (ViewPager)_rootView.findViewById(R.id.invites_pager);
		_pagerIndicator = (CirclePageIndicator)_rootView.findViewById(R.id.pager_indicator);
		int dotColor = getActivity().getResources().getColor(R.color.grey_dark);
		_pagerIndicator.setFillColor(dotColor);
		_pagerIndicator.setStrokeColor(dotColor);
		_invitesView.findViewById(R.id.decline_btn).setOnClickListener(this);
		_invitesView.findViewById(R.id.accept_btn).setOnClickListener(this);
		_gridview = (HeaderGridView) _rootView.findViewById(R.id.event_gridview);
		_adapter = new EventAdapter(getActivity(), _events);
		
		TextView welcome = (TextView)_rootView.findViewById(R.id.welcome);
		welcome.setText(String.format(getActivity().getString(R.string.welcome), _user.getFirstname()));
		
		// With stored events the first one becomes the grid header; with none, a background sync
		// starts and the overlay stays until a reload finds events.
		if (_events.size() > 0)
		{
			_headerView = _adapter.getView(_events.get(0));
			_gridview.addHeaderView(_headerView);
		}
		else
			new Thread (new Runnable()
			{
				@Override
				public void run()
				{
					SyncHeper.getInstance().sync(EventController.this.getActivity());
				}
			}).start();
		_gridview.setAdapter(_adapter);
		_gridview.setOnItemClickListener(this);
		
		initPullToRefresh();
		
		_rootView.findViewById(R.id.add_btn).setOnClickListener(this);
		_rootView.findViewById(R.id.settings_btn).setOnClickListener(this);
		_rootView.findViewById(R.id.start_btn).setOnClickListener(this);
		
		// These run last because they use the views found above.
		initInvites();
		updateOverlay();
	}
	
	/**
	 * Re-reads pending invites each time. With some, the pager gets a new adapter and is shown.
	 * With none, if the pager was still visible (the last invite was just answered), a background
	 * thread syncs answered invites and then everything else before the pager is hidden.
	 */
	private void initInvites()
	{
		_invites = DBHelper.getInstance(getActivity()).getPendingInvites(_user);
		if (_invites != null && _invites.size() > 0)
		{
			_invitesPager.setAdapter(new InviteAdapter(this.getActivity(), _invites));
			_pagerIndicator.setViewPager(_invitesPager);
			_invitesView.setVisibility(View.VISIBLE);
		}
		else
		{
			if (_invitesView.getVisibility() == View.VISIBLE)
			{
				new Thread(new Runnable()
				{	
					@Override
					public void run()
					{
						SyncHeper.getInstance().syncAsweredInvites(EventController.this.getActivity(), _user);
						SyncHeper.getInstance().sync(EventController.this.getActivity());
					}
				}).start();
			}
			_invitesView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onReceive(Context ctx, Intent intent)
	{
		// Aborting the ordered broadcast keeps lower-priority receivers from getting it while this
		// screen is resumed.
		abortBroadcast();
		Logger.l("br notif received");
		Toast.makeText(getActivity(), "notif received", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onSuccess(Object obj)
	{
	}

	@Override
	public void onFail(String error)
	{
	}

	@Override
	public void onClick(View v)
	{
		// Creation is started through the fragment, so the result is delivered to the fragment;
		// getFragment must not be null here.
		if (v.getId() == R.id.add_btn || v.getId() == R.id.start_btn)
			this.getFragment().startActivityForResult(new Intent(this.getActivity(), EventCreateActivity.class), CODE_EVENT_CREATION);
		else if (v.getId() == R.id.settings_btn)
		{
			new OptionsDialog(this.getActivity(), this).show();
			// A database backup runs each time settings open, and any failure from it is ignored.
			try
			{
				DBHelper.getInstance(this.getActivity());
				DBHelper.backupDatabase();
			}
			catch (Exception e) {}
		}
		else if (v.getId() == R.id.decline_btn)
		{
			// Decline sets status 3 and accept sets 2 on the invite the pager shows; the change is
			// stored, then initInvites rebuilds the pager from the database.
			_invites.get(_invitesPager.getCurrentItem()).setStatus(3);
			DBHelper.getInstance(this.getActivity()).updateInvite(_invites.get(_invitesPager.getCurrentItem()));
			initInvites();
		}
		else if (v.getId() == R.id.accept_btn)
		{
			_invites.get(_invitesPager.getCurrentItem()).setStatus(2);
			DBHelper.getInstance(this.getActivity()).updateInvite(_invites.get(_invitesPager.getCurrentItem()));
			initInvites();
		}
	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent datas)
	{
		// Only a successful creation result is handled; refresh runs even when no usable event id
		// came back.
		if (reqCode == CODE_EVENT_CREATION && resCode == Activity.RESULT_OK)
		{
			if (datas != null)
			{
				// -1 is the default when the extra is absent; ids of 0 or less skip both the sync
				// and the event screen.
				final long eventId = datas.getLongExtra("EXTRA_EVENT", -1L);
				if (eventId > 0)
				{
					// The thread sends the new event and, only if that succeeds, its invites,
					// while the event screen opens at once with the local id.
					new Thread(new Runnable()
					{	
						@Override
						public void run()
						{
							Event e = DBHelper.getInstance(EventController.this.getActivity()).getEvent(eventId);
							if (SyncHeper.getInstance().syncUnsentEvent(EventController.this.getActivity(), e))
								SyncHeper.getInstance().syncUnsentInvites(EventController.this.getActivity(), _user);
						}
					}).start();
					
					Intent intent = new Intent(this.getActivity(), EventActivity.class);
					intent.putExtra("EXTRA_EVENT_KEY", eventId);
					startActivity(intent);
				}
			}
			refresh();
		}
	}

	/**
	 * Orders newest creation first by comparing rhs to lhs: with creation times 10 and 20,
	 * compare(10, 20) is positive, so the list becomes [20, 10]. It runs after Event.sort, and
	 * because Collections.sort is stable, equal creation times keep Event.sort's order.
	 */
	private void orderEvents()
	{
		Collections.sort(_events, new Comparator<Event>()
		{
			@Override
			public int compare(Event lhs, Event rhs)
			{
				return ((rhs.getCreationCalendar().compareTo(lhs.getCreationCalendar())));
			}
		});
	}
	
	
	/**
	 * Shows the spinner, then swaps in the new list and a fresh adapter on the UI thread. The old
	 * adapter is detached first, the header is built once when missing and otherwise rebound to
	 * the new first event, and the spinner stops before invites and the overlay update. It needs
	 * _ptr from initPullToRefresh.
	 */
	private void refresh()
	{
		_ptr.setRefreshing(true);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The database read runs off the UI thread; _events and the views are changed only
				// inside runOnUiThread, where smoothReload changes them too.
				final List<Event> events = DBHelper.getInstance(EventController.this.getActivity()).getUserEvents(_user);
				Event.sort(events);
				EventController.this.getActivity().runOnUiThread(new Runnable()
				{	
					@Override
					public void run()
					{
						_events = events;
						orderEvents();
						_gridview.setAdapter(null);
						_adapter = new EventAdapter(EventController.this.getActivity(), _events);
						// When the list becomes empty, the existing header is left as it was.
						if (_headerView == null && _events.size() > 0)
						{
							_headerView = _adapter.getView(_events.get(0));
							_gridview.addHeaderView(_headerView);
						}
						else if (_events.size() > 0)
							_adapter.getView(_headerView, _events.get(0));
						_gridview.setAdapter(_adapter);
						_ptr.setRefreshComplete();
						initInvites();
						updateOverlay();
					}
				});
			}
		}).start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Grid position 0 is the header, showing event 0; the adapter shows event n at position n.
		// The header is not one of the adapter's rows, so it is rebound by hand.
		Intent intent = new Intent(getActivity(), EventActivity.class);
		intent.putExtra("EXTRA_EVENT_KEY", _events.get(position).getId());
		startActivity(intent);
		// The flag is cleared on the in-memory event only, so the next reload replaces it with
		// whatever the database holds.
		_events.get(position).setHasNewPics(false);
		_adapter.notifyDataSetChanged();
		if (position == 0)
			_adapter.getView(_headerView, _events.get(0));
	}
	
	@Override
	public void onRefreshStarted(View view)
	{
		refresh();
	}

	/**
	 * Deletes the stored user, closes any open Facebook session and clears its token, then opens
	 * the login screen and finishes this activity.
	 */
	@Override
	public void onDisconnect()
	{
		StorageManager.getInstance().deleteUser(this.getActivity());

		Session session = Session.getActiveSession();
		if (session != null && !session.isClosed())
			session.closeAndClearTokenInformation();
		
		startActivity(new Intent(this.getActivity(), LoginActivity.class));
		finish();
	}
	
	/**
	 * Observers are unregistered and nulled so onResume can create fresh ones without registering
	 * twice.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		if (_smoothObserver != null)
		{
			this.getActivity().getContentResolver().unregisterContentObserver(_smoothObserver);
			_smoothObserver = null;
		}
		if (_deleteObserver != null)
		{
			this.getActivity().getContentResolver().unregisterContentObserver(_deleteObserver);
			_deleteObserver = null;
		}
	}
	
	/**
	 * Observers are registered with notifyForDescendents false, so only notifications at exactly
	 * those URIs reach them. When both flags are set, smoothReload runs before refresh. The final
	 * notify redraws rows to show in-memory changes such as cleared picture flags.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		_smoothObserver = new DbSmoothObserver(_observerHandler);
		_deleteObserver = new DbDeleteObserver(_observerHandler);
		this.getActivity().getContentResolver().registerContentObserver(DBHelper.DB_SMOOTH_OBSERVER_URI, false, _smoothObserver);
		this.getActivity().getContentResolver().registerContentObserver(DBHelper.DB_HARSH_OBSERVER_URI, false, _deleteObserver);

		updateOverlay();
		if (REFRESH)
		{
			smoothReload();
			REFRESH = false;
		}
		if (REFRESH_FULL)
		{
			refresh();
			REFRESH_FULL = false;
		}
		if (_adapter != null)
			_adapter.notifyDataSetChanged();
	}
	
	private void updateOverlay()
	{
		if (_events != null && _events.size() > 0)
			_rootView.findViewById(R.id.empty_overlay).setVisibility(View.GONE);
		else
			_rootView.findViewById(R.id.empty_overlay).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Synchronized so overlapping observer callbacks read the database one at a time; _events
	 * itself is changed on the UI thread. An empty list that now has events gets a full refresh to
	 * build the header. Otherwise events are merged by id: unknown ones are appended, known ones
	 * replaced by their stored copy (the header's tag keeps the event it shows, to compare with
	 * the new first event), and none are removed.
	 */
	private synchronized void smoothReload()
	{
		final List<Event> newEvents = DBHelper.getInstance(getActivity()).getUserEvents(_user);
		// An empty list that now has stored events goes through refresh, e.g. 0 to 3 stored
		// events; 3 to 4 is merged below.
		if (newEvents.size() > 0 && _events.size() == 0)
			refresh();
		else
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// With current ids [1, 2] and stored ids [2, 3], event 2 is replaced, 3 is
					// appended and 1 stays, giving [1, 2, 3] before sorting.
					for (Event remoteEvent : newEvents)
					{
						Event event = findEvent(_events, remoteEvent.getId());
						if (event == null)
							_events.add(remoteEvent);
						else
							_events.set(_events.indexOf(event), remoteEvent);
					}
					Event.sort(_events);
					orderEvents();
					// The header is rebound only when the event in its tag no longer equals the
					// new first event.
					if (_events.size() > 0)
					{
						Event firstEvent = _events.get(0);
						if (_headerView == null)
						{
							_headerView = _adapter.getView(_events.get(0));
							_gridview.addHeaderView(_headerView);
						}
						else if (!((Event)_headerView.getTag()).equals(firstEvent))
							_adapter.getView(_headerView, firstEvent);
						_adapter.notifyDataSetChanged();
					}
					_adapter.notifyDataSetChanged();
					initInvites();
					updateOverlay();
				}
			});
		}
	}
	
	/**
	 * Linear search by id; null when absent, which makes the caller append the event.
	 */
	private Event findEvent(List<Event> list, long id)
	{
		for (Event e : list)
			if (e.getId() == id)
				return (e);
		return (null);
	}
}
