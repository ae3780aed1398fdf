/*
 * ArrayAdapter over the given comment list that renders each comment as a row with avatar,
 * username, text and relative age. Rows are recycled through a Wrapper holder stored as the view's
 * tag. The avatar loads synchronously through realLoad when ImageCache reports it can be
 * quick-loaded, and otherwise through an asynchronous ImageCache task.
 */
package io.crossroad.app.adapters;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import io.crossroad.app.R;
import io.crossroad.app.model.Comment;
import io.crossroad.app.utils.ImageCache;
import io.crossroad.app.utils.ui.RoundImageView;

import java.util.List;

public class CommentAdapter extends ArrayAdapter<Comment> {

    private Activity _activity;

    public CommentAdapter(Activity ctx, List<Comment> objects) {
        super(ctx, 0, objects);
        _activity = ctx;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Comment comm = getItem(position);
        Wrapper wrap;
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_comment, null);
            wrap = new Wrapper();

            wrap.picture = (RoundImageView) convertView.findViewById(R.id.picture);
            wrap.name = (TextView) convertView.findViewById(R.id.name);
            wrap.text = (TextView) convertView.findViewById(R.id.text);
            wrap.time = (TextView) convertView.findViewById(R.id.time);
            // Set only when the row is first inflated. After recycling, this tag still holds the
            // id of the comment the row was created for.
            wrap.name.setTag(Long.valueOf(comm.getId()));

            convertView.setTag(wrap);
        } else {
            wrap = (Wrapper) convertView.getTag();
        }

        wrap.text.setText(comm.getText());
        wrap.name.setText(comm.getUsername());
        wrap.time.setText(getDateDelay(comm));
        // Every bind loads the avatar again, including on recycled rows.
        if (ImageCache.canBeQuickLoaded(comm.getImage())) {
            ImageCache.realLoad(_activity, comm.getImage(), wrap.picture);
        } else {
            new ImageCache(wrap.picture, comm.getImage()).execute();
        }

        return convertView;
    }

    /**
     * Gives the span from creation to now at one-second resolution. For example, a comment 90
     * seconds old renders in English as "1 minute ago", because whole minutes are counted once the
     * gap reaches a minute.
     */
    private String getDateDelay(Comment comm) {
        return DateUtils.getRelativeTimeSpanString(comm.getCreationCalendar().getTimeInMillis(),
                System.currentTimeMillis(),
                DateUtils.SECOND_IN_MILLIS).toString();
    }

    class Wrapper {
        RoundImageView picture;
        TextView name;
        TextView text;
        TextView time;
    }
}
