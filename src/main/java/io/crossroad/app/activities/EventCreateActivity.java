/*
 * Hosts the event creation screen. onCreate sets the layout, builds EventCreationController with
 * this activity and calls its init. Each later lifecycle callback and each activity result is
 * passed on to that controller after the superclass has run.
 */
package io.crossroad.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.crossroad.app.R;
import io.crossroad.app.controllers.EventCreationController;

/**
 * Event creation screen: title and invited friends. EventCreationController returns the new
 * event id as the result.
 */
public class EventCreateActivity extends Activity
{
	private EventCreationController	_controller;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout is set before the controller is built, so its views exist when the controller
		// and its init run.
		setContentView(R.layout.activity_event_create);
		_controller = new EventCreationController(this);
		_controller.init();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		_controller.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		_controller.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		_controller.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		_controller.onActivityResult(requestCode, resultCode, data);
	}
}
