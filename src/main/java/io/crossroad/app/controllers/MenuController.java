/*
 * Fills a navigation drawer for one event: the header shows the event's title, date and cover
 * image, and the list below it gets a MenuAdapter. Call setListener and setEventId before init,
 * because init reads the listener and event only once. init also subscribes to the default
 * EventBus. After that, each MessageMenu post reaches onEvent, which re-reads the event from
 * DBHelper and redraws the header. The cover comes from the event's stored URL, else from a
 * getCover lookup, else from the first media, else from a placeholder drawable.
 */
package io.crossroad.app.controllers;

import android.app.Activity;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import io.crossroad.app.R;
import io.crossroad.app.adapters.MenuAdapter;
import io.crossroad.app.messaging.MessageMenu;
import io.crossroad.app.model.Event;
import io.crossroad.app.model.Media;
import io.crossroad.app.utils.ImageCache;
import io.crossroad.app.utils.helpers.DBHelper;

public class MenuController
{
    /**
     * Applied to the list only if it is set before init runs.
     */
    private AdapterView.OnItemClickListener _listener;
    private ListView _menuList;
    private ImageView _cover;
    private TextView _title, _date;

    private MenuAdapter _adapter;

    /**
     * Kept so onEvent can re-read a fresh copy of the event after another screen has changed it in
     * the database.
     */
    private long _eventId;
    private Activity _activity;
    private Event _event;

    /**
     * Finds the views in the activity's current layout, so that layout must already contain the
     * menu ids when the controller is built.
     */
    public MenuController(Activity activity)
    {
        _menuList = (ListView)activity.findViewById(R.id.menu_list);
        _cover = (ImageView)activity.findViewById(R.id.menu_cover);
        _title = (TextView)activity.findViewById(R.id.menu_title);
        _date = (TextView)activity.findViewById(R.id.menu_date);
        _adapter = new MenuAdapter(activity);

        _activity = activity;
        _event = null;
    }

    /**
     * Order matters: the adapter is attached first, then the optional click listener, then the
     * header is filled if an event is loaded. Registering on the EventBus comes last.
     */
    public void init()
    {
        if (_menuList != null)
        {
            _menuList.setAdapter(_adapter);

            if (_listener != null)
            {
                _menuList.setOnItemClickListener(_listener);
            }
        }
        if (_event != null)
        {
            loadTopImage();
        }
        EventBus.getDefault().register(this);
    }

    public MenuController setListener(AdapterView.OnItemClickListener listener)
    {
        _listener = listener;

        return this;
    }

    /**
     * Loads the event from the database on the calling thread and returns this, so calls chain,
     * e.g. new MenuController(a).setListener(l).setEventId(id).init().
     */
    public MenuController setEventId(long eventId)
    {
        _eventId = eventId;
        _event = DBHelper.getInstance(_activity).getEvent(eventId);

        return this;
    }

    private void loadTopImage()
    {
        _title.setText(_event.getTitle());
        _date.setText(_event.getCreatedAtUX());

        setCover();
    }

    /**
     * Runs for each MessageMenu posted on the default bus, for example after a rename. It uses
     * _eventId and assumes the event still exists, since loadTopImage does not check for null.
     */
    public void onEvent(MessageMenu pMsg)
    {
        _event = DBHelper.getInstance(_activity).getEvent(_eventId);
        loadTopImage();
    }

    /**
     * hasCover stays false when the event has no cover or the resolved string is null or empty.
     * Either way control drops to the first-media fallback.
     */
    private void setCover()
    {
        boolean hasCover =  false;
        if (_event.hasCover())
        {
            String cover;
            if (_event.hasCoverUrl()) {
                cover = _event.getCoverUrl();
            } else {
                // getCoverUrl also stores the found URL on _event, so the _event.getCoverUrl()
                // calls below read the same value.
                cover = this.getCoverUrl(_event);
            }

            if (cover != null && !"".equals(cover)) {
                hasCover = true;
                // Images that canBeQuickLoaded are set at once; others are fetched as a thumbnail
                // by an ImageCache task.
                if (ImageCache.canBeQuickLoaded(_event.getCoverUrl())) {
                    ImageCache.quickLoad(_activity, _event.getCoverUrl(), _cover);
                } else {
                    new ImageCache(_cover, _event.getCoverUrl())
                            .setThumbnail(true)
                            .execute();
                }
            }
        }

        if (!hasCover)
        {
            Media m = DBHelper.getInstance(_activity).getFirstMedia(_event);
            if (m != null)
            {
                if(ImageCache.canBeQuickLoaded(m.getFinalUri()))
                {
                    ImageCache.quickLoad(_activity, m.getFinalUri(), _cover);
                }
                else
                {
                    // The placeholder is shown while the thumbnail task runs.
                    _cover.setImageResource(R.drawable.nocover_bg);
                    new ImageCache(_cover, m.getFinalUri()).setThumbnail(true).execute();
                }
            }
            else
            {
                _cover.setImageResource(R.drawable.nocover_bg);
            }
        }
    }

    /**
     * Turns the event's cover reference into a URL through DBHelper.getCover. A non-empty result
     * is written back to the event and the database, so later calls take the hasCoverUrl branch
     * without another lookup.
     */
    private String getCoverUrl(Event event) {
        String coverUrl = DBHelper.getInstance(_activity).getCover(event.getCover());

        if (coverUrl != null && !"".equals(coverUrl)) {
            event.setCoverUrl(coverUrl);
            DBHelper.getInstance(_activity).updateEvent(event);
        }

        return coverUrl;
    }
}
