package io.crossroad.app.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.crossroad.app.R;
import io.crossroad.app.controllers.EventController;

/**
 * Events home. The screen is a fragment holding an EventController, since the controller starts
 * the creation screen through its fragment.
 */
public class MainActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// A restored activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction().add(R.id.main_content, new EventsFragment()).commit();
	}

	/**
	 * Hosts the events home controller, built with push notifications on, and forwards the
	 * lifecycle and activity results to it.
	 */
	public static class EventsFragment extends Fragment
	{
		private EventController	_controller;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View rootView = inflater.inflate(R.layout.fragment_events, container, false);
			_controller = new EventController(getActivity(), true, rootView, this);
			_controller.init();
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
