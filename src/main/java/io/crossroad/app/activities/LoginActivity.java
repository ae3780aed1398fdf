/*
 * Hosts the login screen. onCreate sets the layout, builds LoginController with this activity and
 * calls init. Every later lifecycle callback and activity result is handed to the controller once
 * the superclass has run.
 */
package io.crossroad.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.crossroad.app.R;
import io.crossroad.app.controllers.LoginController;

/**
 * Launcher screen. It shows the Facebook login button; LoginController does the work.
 */
public class LoginActivity extends Activity
{
	private LoginController	_controller;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		_controller = new LoginController(this);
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

	/**
	 * Results of activities started from this screen reach the controller only through this
	 * forwarding.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		_controller.onActivityResult(requestCode, resultCode, data);
	}
}
