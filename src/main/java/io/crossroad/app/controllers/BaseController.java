/*
 * Base for screen controllers: it holds the host activity, an optional fragment, the stored user
 * and the layout root, and gives subclasses helpers to start activities, find views, close the
 * keyboard and set up pull-to-refresh. It is also a broadcast receiver and a web callback, so
 * subclasses get request results and, when enabled at construction, pushed notification intents.
 * The host calls init after construction and forwards onResume and onPause, which keep the
 * receiver registration paired. initPullToRefresh needs a root view to have been given.
 */
package io.crossroad.app.controllers;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import io.crossroad.app.R;
import io.crossroad.app.dao.WebCallback;
import io.crossroad.app.managers.StorageManager;
import io.crossroad.app.model.User;
import io.crossroad.app.utils.Logger;
import io.crossroad.app.utils.Tools;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public abstract class BaseController extends BroadcastReceiver implements WebCallback, OnRefreshListener
{
	protected MixpanelAPI	_mixPanel;
	private Activity		_activity;
	private Fragment		_fragment;
	private android.support.v4.app.Fragment _fragmentSupport;
	protected User			_user;
	protected View			_rootView;
	protected PullToRefreshLayout _ptr;
	/**
	 * Set only at construction; decides whether onResume and onPause register and unregister this
	 * receiver.
	 */
	private boolean			_inAppNotificationsEnabled;
	/**
	 * @param activity 	host activity
	 */
	protected BaseController(Activity activity)
	{
		constructor(activity, false, null, null);
	}
	/**
	 * @param activity 	host activity
	 * @param rootView	host activity layout root view
	 */
	protected BaseController(Activity activity, View rootView)
	{
		constructor(activity, false, rootView, null);
	}

	/**
	 * @param activity 	host activity
	 * @param rootView	host activity layout root view
	 * @param registerToNotifications	Register for push notifications. Be sure to implement receive method from BaseController
	 */
	protected BaseController(Activity activity, boolean registerToNotifications, View rootView)
	{
		constructor(activity, registerToNotifications, rootView, null);
	}
	/**
	 * @param activity 	host activity
	 * @param rootView	host activity layout root view
	 */
	protected BaseController(Activity activity, View rootView, Fragment fragment)
	{
		constructor(activity, false, rootView, fragment);
	}
	/**
	 * @param activity 	host activity
	 */
	protected BaseController(Activity activity, Fragment fragment)
	{
		constructor(activity, false, null, fragment);
	}
	/**
	 * @param activity 	host activity
	 * @param rootView	host activity layout root view
	 */
	protected BaseController(Activity activity, boolean registerToNotifications, View rootView, Fragment fragment)
	{
		constructor(activity, registerToNotifications, rootView, fragment);
	}

	/**
	 * Every constructor funnels here. The action bar is hidden whenever the activity has one, and
	 * _user is read from storage once, at construction.
	 */
	private void constructor(Activity activity, boolean registerToNotifications, View root, Fragment fragment)
	{
		_activity = activity;
		_fragment = fragment;
		_inAppNotificationsEnabled = registerToNotifications;
		if (_activity.getActionBar() != null)
			_activity.getActionBar().hide();
		_user = StorageManager.getInstance().getUser(activity);
		_rootView = root;
	}

	protected Activity getActivity()
	{
		return (_activity);
	}
	
	protected void startActivity(Intent i)
	{
		this.getActivity().startActivity(i);
	}
	
	protected void finish()
	{
		this.getActivity().finish();
	}

	protected Fragment getFragment()
	{
		return (_fragment);
	}
	/**
	 * Filled only through setSupportFragment; no constructor sets it.
	 */
	protected android.support.v4.app.Fragment getSupportFragment()
	{
		return (_fragmentSupport);
	}
	
	public void setSupportFragment(android.support.v4.app.Fragment fragment)
	{
		_fragmentSupport = fragment;
	}
	
	public void setFragment(Fragment fragment)
	{
		_fragment = fragment;
	}

	protected View findViewById(int id)
	{
		return (_activity.findViewById(id));
	}

	/**
	 * Called by the host after construction to find views and load data.
	 */
	public abstract void init();

	public void onActivityResult(int reqCode, int resCode, Intent datas)
	{
	}

	/**
	 * Each onResume registers again, so each must be matched by an onPause, which unregisters
	 * under the same flag.
	 */
	public void onResume()
	{
		if (_inAppNotificationsEnabled)
		{
			IntentFilter iFilter = new IntentFilter("com.google.android.c2dm.intent.RECEIVE");
			iFilter.setPriority(60); // number higher than 0 will make
										// the app receive notifications
										// first
			getActivity().registerReceiver(this, iFilter);
			Logger.e("Broadcast receiver registered for notifications");
		}
	}

	/**
	 * Calling this without a prior matching onResume would make unregisterReceiver throw, since
	 * the receiver is not registered.
	 */
	public void onPause()
	{
		if (_inAppNotificationsEnabled)
		{
			getActivity().unregisterReceiver(this);
			Logger.e("Broadcast receiver unregistered");
		}
	}

	public void onDestroy()
	{
	}

	/**
	 * Empty here; subclasses that enable notifications override it.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
	
	/**
	 * The view with that id in the activity is cast to EditText, so the id must name an EditText.
	 */
	protected void closeKeyboard(int id)
	{
		Tools.closeKeyboard(this.getActivity(), (EditText)this.findViewById(id));
	}
	
	/**
	 * Needs _rootView set and a layout holding ptr_layout. This controller becomes the refresh
	 * listener, so subclasses override onRefreshStarted to act on a pull, and any child of the
	 * layout can start one.
	 */
	protected void initPullToRefresh()
	{
		_ptr = (PullToRefreshLayout)_rootView.findViewById(R.id.ptr_layout);

		// We can now setup the PullToRefreshLayout
		ActionBarPullToRefresh.from(this.getActivity()).
				allChildrenArePullable().
				listener(this).
				setup(_ptr);
		
		DefaultHeaderTransformer dht = (DefaultHeaderTransformer)_ptr.getHeaderTransformer();
		// The header text is made transparent, so only the progress bar shows.
		dht.getHeaderView().findViewById(R.id.ptr_text).setBackgroundColor(Color.TRANSPARENT);
		((TextView)dht.getHeaderView().findViewById(R.id.ptr_text)).setTextColor(Color.TRANSPARENT);
		dht.setProgressBarColor(this.getActivity().getResources().getColor(R.color.blue));
	}
	
	@Override
	public void onRefreshStarted(View view) {}

}
