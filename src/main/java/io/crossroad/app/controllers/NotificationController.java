/*
 * Controls an event's notification screen. The constructor stores the event id and wires the
 * open-menu button, and init then loads the event from DBHelper. onClick opens the host activity's
 * drawer, and the BaseController callbacks onSuccess and onFail do nothing here.
 */
package io.crossroad.app.controllers;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;

import io.crossroad.app.R;
import io.crossroad.app.activities.EventActivity;
import io.crossroad.app.model.Event;
import io.crossroad.app.utils.helpers.DBHelper;

public class NotificationController extends BaseController implements View.OnClickListener
{
    private Event _event;
    private long _eventId;

    public NotificationController(Activity activity, View rootView, Fragment fragment, long id)
    {
        super(activity, rootView, fragment);
        _eventId = id;

        _rootView.findViewById(R.id.open_menu_btn).setOnClickListener(this);
    }

    @Override
    public void init()
    {
        _event = DBHelper.getInstance(getActivity()).getEvent(_eventId);
    }

    @Override
    public void onSuccess(Object data)
    {

    }

    @Override
    public void onFail(String error)
    {

    }

    @Override
    public void onClick(View v)
    {
        // The activity is cast to EventActivity, so this controller assumes that host.
        if (v.getId() == R.id.open_menu_btn)
        {
            ((EventActivity)getActivity()).openDrawer();
        }
    }
}
