/*
 * Lets the user pick one of an event's media as its cover. show() displays the dialog at once and
 * loads the media list from the database on a new thread. When loading ends, a Handler receives a
 * message and builds the grid adapter, enables the done button and fades out the loading view. A
 * click reads the adapter's selection, writes it to the event, saves and queues it, and posts a
 * MessageMenu.
 */
package io.crossroad.app.activities;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import io.crossroad.app.R;
import io.crossroad.app.adapters.MediaAdapter;
import io.crossroad.app.messaging.MessageMenu;
import io.crossroad.app.model.Event;
import io.crossroad.app.model.Media;
import io.crossroad.app.utils.helpers.DBHelper;

import java.util.List;

public class SelectCoverDialog extends Dialog implements View.OnClickListener {

    private List<Media> _medias;
    private Event _event;

    private GridView _gridview;
    private Animation _fadeout;
    private MediaAdapter _adapter;
    private DBHelper _dbHelper;

    public SelectCoverDialog(Context context, Event current) {
        super(context, R.style.AppTheme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_media);
        _event = current;
        _gridview = (GridView) findViewById(R.id.medias);
        _fadeout = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        _dbHelper = DBHelper.getInstance(getContext());
        ((TextView) findViewById(R.id.title)).setText(R.string.options_cover);
    }

    @Override
    public void show() {
        super.show();
        // A Handler built with no Looper argument binds to the looper of the thread calling
        // show(), so handleMessage runs the view work on that thread rather than on the loader
        // thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                _adapter = new MediaAdapter(getContext(), _event, _medias);
                _gridview.setAdapter(_adapter);
                // The done listener is attached only once the adapter exists, because onClick
                // reads _adapter directly. Taps made before loading finishes do nothing.
                findViewById(R.id.done_btn).setOnClickListener(SelectCoverDialog.this);
                findViewById(R.id.loading).startAnimation(_fadeout);
                findViewById(R.id.loading).setVisibility(View.GONE);
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                // _medias is written here and read in handleMessage. Sending the message after the
                // assignment is what orders the two.
                _medias = _dbHelper.getMedias(_event);
                handler.sendMessage(handler.obtainMessage());
            }
        }).start();

    }

    @Override
    public void onClick(View v) {
        // If nothing is selected, the event stays unchanged and the dialog simply closes.
        Media m = _adapter.getSelected();
        if (m != null) {
            _event.setCover(m.getUuid());
            _event.setCoverUrl(m.getFinalUri());
            // Picking a media cover resets the event type to Event.TYPE. The change is then saved
            // locally, queued for update and announced with MessageMenu.
            _event.setType(Event.TYPE);
            _dbHelper.updateEvent(_event);
            _dbHelper.addItemToUpdate(_event);
            EventBus.getDefault().post(new MessageMenu());
        }
        dismiss();
    }
}
