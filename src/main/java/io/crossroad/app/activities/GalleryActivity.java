/*
 * Hosts the full-screen gallery. onCreate sets the layout and builds GalleryController with this
 * activity. Resume, pause, destroy and activity results are forwarded to that controller after the
 * superclass call.
 */
package io.crossroad.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.crossroad.app.R;
import io.crossroad.app.controllers.GalleryController;

/**
 * Full-screen gallery over the timeline's media. GalleryController runs its own init from its
 * constructor.
 */
public class GalleryActivity extends Activity
{
	private GalleryController	_controller;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		// Construction is the only setup step here, so the content view must be set first.
		_controller = new GalleryController(this);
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
