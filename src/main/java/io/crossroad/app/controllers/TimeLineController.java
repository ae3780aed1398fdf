/*
 * Shows an event's media in a grid, in the order Media.sortReverse gives. Taps open
 * GalleryActivity, and the gallery also opens at once when the launch intent carries EXTRA_MEDIA.
 * The list lives in the public static _medias: load fills it, onDestroy clears it, and it is
 * passed to AddMediaDialog. The grid reloads on pull to refresh, after media is added, and on
 * resume when GalleryController.REFRESH is set; the last two also set
 * EventController.REFRESH_FULL.
 */
package io.crossroad.app.controllers;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import io.crossroad.app.R;
import io.crossroad.app.activities.AddMediaDialog;
import io.crossroad.app.activities.EventActivity;
import io.crossroad.app.activities.GalleryActivity;
import io.crossroad.app.adapters.TimelineAdapter;
import io.crossroad.app.model.Event;
import io.crossroad.app.model.Media;
import io.crossroad.app.utils.Logger;
import io.crossroad.app.utils.helpers.DBHelper;

import java.util.List;

public class TimeLineController extends BaseController implements View.OnClickListener, AdapterView.OnItemClickListener,
        AddMediaDialog.MediaAddListener
{
    /**
     * Set from the intent in init and reset to 0 at its end, so a later init without the extra
     * does not reopen the gallery.
     */
    public static long MEDIA_ID = 0;
    public static long COMMENT_ID = 0;

    private TimelineAdapter _adapter;
    private GridView _timeline;

    /**
     * Filled by load in grid order, so a grid position and an index here name the same media.
     */
    public static List<Media> _medias;

    private Event _event;
    private long _eventId;

    public TimeLineController(Activity activity, View rootView, Fragment fragment, long eventId)
    {
        super(activity, rootView, fragment);
        _eventId = eventId;

        _rootView.findViewById(R.id.open_menu_btn).setOnClickListener(this);
        _rootView.findViewById(R.id.add_btn).setOnClickListener(this);
    }

    @Override
    public void onDestroy()
    {
        _medias = null;
    }

    @Override
    public void init()
    {
        _event = DBHelper.getInstance(getActivity()).getEvent(_eventId);
        DBHelper.getInstance(getActivity()).updateEvent(_event, false);

        // Content and pull to refresh are set up only when the event exists. The intent handling
        // below runs either way.
        if (_event != null)
        {
            load();
            initPullToRefresh();
        }

        if (getActivity().getIntent() != null)
        {
            Intent itnt = getActivity().getIntent();
            if (itnt.hasExtra("EXTRA_MEDIA"))
            {
                MEDIA_ID = itnt.getLongExtra("EXTRA_MEDIA", 0);
            }
            if (itnt.hasExtra("EXTRA_COMMENT"))
            {
                COMMENT_ID = itnt.getLongExtra("EXTRA_COMMENT", 0);
            }

            // Open the gallery directly on the media passed with the intent
            if (MEDIA_ID > 0)
            {
                // Searches the list that load just filled. For example, EXTRA_MEDIA 42 matching
                // the third grid item opens the gallery with EXTRA_POSITION 2; with no match,
                // nothing opens.
                int pos = findMediaPosition(MEDIA_ID);
                if (pos >= 0)
                {
                    Intent intent = new Intent(getActivity(), GalleryActivity.class);
                    intent.putExtra("EXTRA_POSITION", pos);
                    if (COMMENT_ID > 0)
                    {
                        intent.putExtra("EXTRA_COMMENT", COMMENT_ID);
                    }
                    getActivity().startActivity(intent);
                }
            }
        }

        MEDIA_ID = 0;
        COMMENT_ID = 0;
    }

    /**
     * A linear scan that returns the index of the media with this id, or -1 when the list is null
     * or empty or lacks it.
     */
    private int findMediaPosition(long id)
    {
        int pos = 0;
        if (_medias != null && _medias.size() > 0)
        {
            for (Media m : _medias)
            {
                if (m.getId() == id)
                {
                    return pos;
                }
                pos++;
            }
        }
        return -1;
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
        else if (v.getId() == R.id.add_btn)
        {
            // The last argument is false for an add started by the user; onResume passes true when
            // pending media exist.
            new AddMediaDialog(getActivity(), _user, _medias, _event, false).setListener(this).show();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The flag is cleared before reloading, so it triggers a single reload per change.
        if (GalleryController.REFRESH)
        {
            GalleryController.REFRESH = false;
            EventController.REFRESH_FULL = true;
            load();
        }

        // IS_VISIBLE keeps a second dialog from stacking while pending media remain.
        if (!AddMediaDialog.IS_VISIBLE && DBHelper.getInstance(getActivity()).hasPendingMedia())
        {
            new AddMediaDialog(getActivity(), _user, _medias, _event, true).setListener(this).show();
        }
    }

    /**
     * Rebuilds the header and grid from the database each time, with a new TimelineAdapter. With
     * no media the grid is hidden, and its old adapter and listener stay as they were.
     */
    private void load()
    {
        TextView tv = (TextView)_rootView.findViewById(R.id.event_title);
        tv.setText(_event.getTitle());

        tv = (TextView)_rootView.findViewById(R.id.event_date);
        tv.setText(_event.getCreatedAtUX());

        _medias = DBHelper.getInstance(getActivity()).getMedias(_event);
        _timeline = (GridView)_rootView.findViewById(R.id.timeline_gridview);

        if (_medias != null && _medias.size() > 0)
        {
            Media.sortReverse(_medias);

            Logger.l("Medias " + _medias.size());

            _adapter = new TimelineAdapter(getActivity(), _medias);
            _timeline.setAdapter(_adapter);
            _timeline.setOnItemClickListener(this);

            _timeline.setVisibility(View.VISIBLE);
        }
        else
        {
            _timeline.setVisibility(View.GONE);
        }
    }

    /**
     * load runs on the calling thread, so the refresh is marked complete right after it. _ptr is
     * checked because it may be null.
     */
    @Override
    public void onRefreshStarted(View view)
    {
        load();
        if (_ptr != null)
            _ptr.setRefreshComplete();
    }

    /**
     * The grid position is sent as EXTRA_POSITION. It matches the index in _medias because the
     * adapter was built from that list.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Intent intent = new Intent(getActivity(), GalleryActivity.class);
        intent.putExtra("EXTRA_POSITION", position);
        startActivity(intent);
    }

    @Override
    public void onMediaAdded()
    {
        load();
        EventController.REFRESH_FULL = true;
    }
}
