/*
 * Adapter over events that holds back the first list entry. The row count is one less than the
 * list size, and row positions are shifted up by one. The two extra getView overloads render a
 * single event into a larger header view instead. Every path sizes the cover from the screen
 * width, then picks an image in this order: the event's stored cover URL, then a database lookup
 * cached back onto the event, then the event's first media, then a placeholder. Images load
 * synchronously when ImageCache allows, and otherwise as asynchronous thumbnail tasks.
 */
package io.crossroad.app.adapters;

import android.app.Activity;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.crossroad.app.R;
import io.crossroad.app.model.Event;
import io.crossroad.app.model.Media;
import io.crossroad.app.utils.ImageCache;
import io.crossroad.app.utils.Tools;
import io.crossroad.app.utils.helpers.DBHelper;

import java.util.List;

public class EventAdapter extends ArrayAdapter<Event> {

    private Activity _ctx;
    private LayoutInflater _inflater;
    private List<Event> _events;
    private Point _size;

    public EventAdapter(Activity context, List<Event> objects) {
        super(context, 0);
        _ctx = context;
        _inflater = LayoutInflater.from(context);
        _events = objects;
        _size = Tools.getScreenSize(context);
    }

    @Override
    public int getCount() {
        // For example, 5 events give 4 rows. A null or empty list gives 0, so size() - 1 can never
        // go negative.
        return _events != null && _events.size() > 0 ? (_events.size() - 1) : 0;
    }

    @Override
    public Event getItem(int position) {
        // Row 0 shows _events.get(1); index 0 is left to the header overloads.
        return _events.get(position + 1);
    }

    /**
     * The division happens before the multiply, so the result rounds down. For example, width 540
     * gives 540 / 13 = 41, then 41 * 9 = 369.
     */
    private int getRatio(int width) {
        return (width / 13) * 9;
    }

    /**
     * For example, a 1080-wide screen gives 1080 / 16 = 67, then 67 * 9 = 603 pixels of header
     * height.
     */
    private int getRatioBig(int width) {
        return (width / 16) * 9;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Event event = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = _inflater.inflate(R.layout.item_event, null);

            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.event_title);
            holder.cover = (ImageView) convertView.findViewById(R.id.event_cover);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The cast requires the cover's parent to be a RelativeLayout. Size is set on every bind,
        // so for a 1080-wide screen each row cover is 1080 by getRatio(540) = 369.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.cover.getLayoutParams();
        params.width = _size.x;
        params.height = getRatio(_size.x / 2); // screen is divide by two
        holder.cover.setLayoutParams(params);

        holder.title.setText(event.getTitle());
        holder.title.setTag(event.getId());

        convertView.findViewById(R.id.new_picture).setVisibility(event.hasNewPics() ? View.VISIBLE : View.GONE);

        boolean hasCover = false;
        if (event.hasCover()) {
            String cover;
            if (event.hasCoverUrl()) {
                cover = event.getCoverUrl();
            } else {
                cover = getCoverUrl(event);
            }
            // The title and the new-picture badge are already updated at this point, so returning
            // early skips only the image load. That happens when the image view's tag matches the
            // resolved cover and it already shows a drawable.
            if (cover != null && holder.cover.getTag() != null && cover.equals(holder.cover.getTag().toString()) && holder.cover.getDrawable() != null) {
                // we don't reload the image
                return convertView;
            }
            if (cover != null && !"".equals(cover)) {
                hasCover = true;
                // Loading by event.getCoverUrl() matches cover here, because getCoverUrl(event)
                // stores any non-empty lookup result back onto the event.
                if (ImageCache.canBeQuickLoaded(event.getCoverUrl())) {
                    ImageCache.quickLoad(_ctx, event.getCoverUrl(), holder.cover);
                } else {
                    new ImageCache(holder.cover, event.getCoverUrl()).setThumbnail(true).execute();
                }
            }
        }
        if (!hasCover) {
            Media m = DBHelper.getInstance(_ctx).getFirstMedia(event);
            if (m != null) {
                if (holder.cover.getTag() == null || !m.getFinalUri().equals(holder.cover.getTag().toString()) || holder.cover.getDrawable() == null) {
                    if (ImageCache.canBeQuickLoaded(m.getFinalUri())) {
                        ImageCache.quickLoad(_ctx, m.getFinalUri(), holder.cover);
                    } else {
                        // The placeholder replaces any image left by the recycled row while the
                        // asynchronous load runs.
                        holder.cover.setImageResource(R.drawable.nocover_bg);
                        new ImageCache(holder.cover, m.getFinalUri()).setThumbnail(true).execute();
                    }
                }
            } else {
                holder.cover.setImageResource(R.drawable.nocover_bg);
            }
        }

        return convertView;
    }

    /**
     * Inflates a new header view on each call, with no recycling and no skip-reload check. The
     * cover gets the 16:9 height, and the event is stored as the view's tag for the caller.
     */
    public View getView(Event event) {
        View v = _inflater.inflate(R.layout.item_event_header, null);
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) v.findViewById(R.id.event_title);
        holder.cover = (ImageView) v.findViewById(R.id.event_cover);

        holder.title.setText(event.getTitle());

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.cover.getLayoutParams();
        params.width = _size.x;
        params.height = getRatioBig(_size.x);
        holder.cover.setLayoutParams(params);

        boolean hasCover = false;
        if (event.hasCover()) {
            String cover;
            if (event.hasCoverUrl()) {
                cover = event.getCoverUrl();
            } else {
                cover = getCoverUrl(event);
            }

            if (cover != null && !"".equals(cover)) {
                hasCover = true;

                if (ImageCache.canBeQuickLoaded(event.getCoverUrl())) {
                    ImageCache.quickLoad(_ctx, event.getCoverUrl(), holder.cover);
                } else {
                    new ImageCache(holder.cover, event.getCoverUrl()).setThumbnail(true).execute();
                }
            }
        }
        if (!hasCover) {
            Media m = DBHelper.getInstance(_ctx).getFirstMedia(event);
            if (m != null) {
                if (ImageCache.canBeQuickLoaded(m.getFinalUri())) {
                    ImageCache.quickLoad(_ctx, m.getFinalUri(), holder.cover);
                } else {
                    new ImageCache(holder.cover, m.getFinalUri()).setThumbnail(true).execute();
                }
            } else {
                holder.cover.setImageResource(R.drawable.nocover_bg);
            }
        }
        v.findViewById(R.id.new_picture).setVisibility(event.hasNewPics() ? View.VISIBLE : View.GONE);

        v.setTag(event);
        return v;
    }

    /**
     * Renders the same header content into a view the caller already has, such as one made earlier
     * by getView(Event). That view must contain event_title, event_cover and new_picture.
     */
    public View getView(View v, Event event) {
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) v.findViewById(R.id.event_title);
        holder.cover = (ImageView) v.findViewById(R.id.event_cover);
        holder.title.setText(event.getTitle());

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.cover.getLayoutParams();
        params.width = _size.x;
        params.height = getRatioBig(_size.x);
        holder.cover.setLayoutParams(params);

        boolean hasCover = false;
        if (event.hasCover()) {
            String cover;
            if (event.hasCoverUrl()) {
                cover = event.getCoverUrl();
            } else {
                cover = getCoverUrl(event);
            }
            if (cover != null && !"".equals(cover)) {
                hasCover = true;
                if (ImageCache.canBeQuickLoaded(event.getCoverUrl())) {
                    ImageCache.quickLoad(_ctx, event.getCoverUrl(), holder.cover);
                } else {
                    new ImageCache(holder.cover, event.getCoverUrl()).setThumbnail(true).execute();
                }
            }
        }
        if (!hasCover) {
            Media m = DBHelper.getInstance(_ctx).getFirstMedia(event);
            if (m != null) {
                if (ImageCache.canBeQuickLoaded(m.getFinalUri())) {
                    ImageCache.quickLoad(_ctx, m.getFinalUri(), holder.cover);
                } else {
                    new ImageCache(holder.cover, m.getFinalUri()).setThumbnail(true).execute();
                }
            } else {
                holder.cover.setImageResource(R.drawable.nocover_bg);
            }
        }
        v.findViewById(R.id.new_picture).setVisibility(event.hasNewPics() ? View.VISIBLE : View.GONE);

        v.setTag(event);
        return v;
    }

    /**
     * Looks up the cover id in the database. A non-empty result is written onto the event and
     * saved, so later binds take the hasCoverUrl branch without a lookup. A null or empty result
     * is returned as is and nothing is saved.
     */
    private String getCoverUrl(Event event) {
        String coverUrl = DBHelper.getInstance(_ctx).getCover(event.getCover());
        if (coverUrl != null && !"".equals(coverUrl)) {
            event.setCoverUrl(coverUrl);
            DBHelper.getInstance(_ctx).updateEvent(event);
        }
        return coverUrl;
    }

    class ViewHolder {
        ImageView cover;
        TextView title;
    }
}
