/*
 * Options screen for one event: it shows the title and date and offers open menu, change cover,
 * rename, delete and export. The constructor wires all five buttons to onClick. init must run
 * before any click, since it loads _event and hides the owner-only actions. Changes are made
 * visible elsewhere through static flags on EventController and a MessageMenu post on the
 * EventBus. The class is itself the positive listener of the delete confirmation, through the
 * DialogInterface onClick overload.
 */
package io.crossroad.app.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import io.crossroad.app.R;
import io.crossroad.app.activities.EventActivity;
import io.crossroad.app.activities.SelectCoverDialog;
import io.crossroad.app.dao.CrossbookExport;
import io.crossroad.app.messaging.MessageMenu;
import io.crossroad.app.model.CRObject;
import io.crossroad.app.model.Event;
import io.crossroad.app.model.Media;
import io.crossroad.app.utils.Tools;
import io.crossroad.app.utils.helpers.DBHelper;

import java.util.List;

public class OptionsController extends BaseController implements View.OnClickListener, DialogInterface.OnClickListener
{
    private Event _event;
    private long _eventId;

    public OptionsController(Activity activity, View rootView, Fragment fragment, long id)
    {
        super(activity, rootView, fragment);
        _eventId = id;

        _rootView.findViewById(R.id.open_menu_btn).setOnClickListener(this);
        _rootView.findViewById(R.id.change_cover_btn).setOnClickListener(this);
        _rootView.findViewById(R.id.rename_btn).setOnClickListener(this);
        _rootView.findViewById(R.id.delete_btn).setOnClickListener(this);
        _rootView.findViewById(R.id.export_btn).setOnClickListener(this);
    }

    @Override
    public void init()
    {
        _event = DBHelper.getInstance(getActivity()).getEvent(_eventId);
        TextView tv = (TextView)_rootView.findViewById(R.id.event_title);
        tv.setText(_event.getTitle());

        tv = (TextView)_rootView.findViewById(R.id.event_date);
        tv.setText(_event.getCreatedAtUX());

        // A null owner id counts as not owned. In that case rename, change cover and both
        // separators are hidden for users whose uuid differs from the owner's.
        if (_event.getOwnerId() == null || !_event.getOwnerId().equals(_user.getUuid()))
        {
            _rootView.findViewById(R.id.rename_btn).setVisibility(View.GONE);
            _rootView.findViewById(R.id.change_cover_btn).setVisibility(View.GONE);
            _rootView.findViewById(R.id.separator).setVisibility(View.GONE);
            _rootView.findViewById(R.id.separator2).setVisibility(View.GONE);
        }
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
        if (v.getId() == R.id.open_menu_btn)
        {
            ((EventActivity)getActivity()).openDrawer();
        }
        else if (v.getId() == R.id.change_cover_btn)
        {
            new SelectCoverDialog(getActivity(), _event).show();
        }
        else if (v.getId() == R.id.rename_btn)
        {
            // The view is final so the positive-button listener can read its title field after the
            // dialog closes.
            final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.change_title, null);
            new AlertDialog.Builder(getActivity())
                    .setView(dialogView)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EditText edit = (EditText)dialogView.findViewById(R.id.title);
                            // An empty title is ignored and the dialog just closes with nothing
                            // saved.
                            if (edit.getText().length() > 0)
                            {
                                _event.setTitle(edit.getText().toString());
                                // The event is saved locally and also added to DBHelper's list of
                                // items to update.
                                DBHelper.getInstance(getActivity()).updateEvent(_event);
                                DBHelper.getInstance(getActivity()).addItemToUpdate(_event);
                                Tools.closeKeyboard(getActivity(), edit);

                                // Sets the flag, switches back to the timeline screen and posts
                                // MessageMenu, so MenuController.onEvent redraws the drawer header
                                // with the new title.
                                EventController.REFRESH = true;
                                ((EventActivity)getActivity()).displayView(EventActivity.SCREEN_TIMELINE);
                                EventBus.getDefault().post(new MessageMenu());
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
        }
        else if (v.getId() == R.id.delete_btn)
        {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.delete_event_title)
                    .setMessage(R.string.delete_event)
                    .setPositiveButton(android.R.string.yes, this)
                    .setNegativeButton(android.R.string.no, null).show();
        }
        else if(v.getId() == R.id.export_btn)
        {
            // On confirmation, reads every media of the event and runs a CrossbookExport task
            // named after the event title.
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.export_crossbook_message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    List<Media> medias = DBHelper.getInstance(getActivity()).getMedias(_event);
                    new CrossbookExport(getActivity(), _event.getTitle(), medias).execute();
                }
            }).setNegativeButton(android.R.string.no, null).show();

        }
    }

    /**
     * An event with a non-empty uuid is not removed here. It is queued through addItemToDelete as
     * a CRObject carrying uuid, id and Event.TYPE. An event without a uuid is deleted from the
     * database at once.
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (_event.getUuid() != null && !_event.getUuid().equals(""))
        {
            CRObject obj = new CRObject();
            obj.setUuid(_event.getUuid());
            obj.setId(_event.getId());
            obj.setType(Event.TYPE);

            DBHelper.getInstance(getActivity()).addItemToDelete(obj);
        }
        else
        {
            DBHelper.getInstance(getActivity()).deleteEvent(_event);
        }

        // The flag is set before finish so that EventController can see it once this activity
        // closes.
        EventController.REFRESH_FULL = true;
        getActivity().finish();
    }
}
