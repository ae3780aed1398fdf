/*
 * Shows one media's comments and likers from the local database in two tabbed lists, and lets the
 * current user add, edit or delete their own comments. The constructor binds the views and loads
 * both lists. Each change writes through DBHelper, reloads the comment list from it and tells the
 * optional listener. Edits and deletes of comments that already have a server uuid are also queued
 * as TYPE_COMMENT items.
 */
package io.crossroad.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import io.crossroad.app.R;
import io.crossroad.app.adapters.CommentAdapter;
import io.crossroad.app.adapters.LikesAdapter;
import io.crossroad.app.model.CRObject;
import io.crossroad.app.model.Comment;
import io.crossroad.app.model.Event;
import io.crossroad.app.model.Media;
import io.crossroad.app.model.User;
import io.crossroad.app.utils.Logger;
import io.crossroad.app.utils.Tools;
import io.crossroad.app.utils.helpers.DBHelper;

import java.util.List;

/**
 * Full-screen dialog over one picture: its comments with their relative time, the users who liked
 * it, and a field to add a comment. A long press on one of the user's own comments edits or
 * deletes it. Comments are stored locally; the sync sends them.
 */
public class CommentDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Type of a comment in the to_update and to_delete queues read by SyncHeper.
     */
    private static final int TYPE_COMMENT = 5;

    private Activity _activity;
    private User _user;
    private Media _media;
    private CommentListener _listener;
    /**
     * Backs the adapter set in loadComments. onItemLongClick indexes it by list position, so it
     * must always be replaced together with the adapter, as loadComments does.
     */
    private List<Comment> _comments;
    private ListView _commentsList;
    private ListView _likesList;
    private EditText _commentEdit;
    private Button _commentsTab;
    private Button _likesTab;

    public interface CommentListener {
        /**
         * Called after a new comment is stored.
         */
        public void onCommentAdded();

        /**
         * Called after an edit or a delete.
         */
        public void update();
    }

    public CommentDialog(Activity activity, User user, Media media) {
        // requestWindowFeature must come before setContentView, since Android refuses window
        // features once content is added.
        super(activity, R.style.AppTheme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_comment);
        _activity = activity;
        _user = user;
        _media = media;

        _commentsList = (ListView) findViewById(R.id.comments_list);
        _likesList = (ListView) findViewById(R.id.likes_list);
        _commentEdit = (EditText) findViewById(R.id.comment_edit);
        _commentsTab = (Button) findViewById(R.id.comments_tab);
        _likesTab = (Button) findViewById(R.id.likes_tab);

        // Only the comment list takes long presses; the likes list has no actions.
        _commentsList.setOnItemLongClickListener(this);
        findViewById(R.id.send_btn).setOnClickListener(this);
        _commentsTab.setOnClickListener(this);
        _likesTab.setOnClickListener(this);

        loadComments();
        loadLikes();
    }

    /**
     * Returns this so the call can be chained, as in new CommentDialog(a, u,
     * m).setListener(l).show().
     */
    public CommentDialog setListener(CommentListener listener) {
        _listener = listener;
        return this;
    }

    /**
     * Comments are read oldest first, so the list is scrolled to its end to show the newest.
     */
    private void loadComments() {
        _comments = DBHelper.getInstance(getContext()).getComments(_media);
        _commentsList.setAdapter(new CommentAdapter(_activity, _comments));
        // Selects the last row; with 3 comments that is position 2.
        _commentsList.setSelection(_comments.size() - 1);
        // The tab label's format string takes the count, so 3 comments put 3 in its placeholder.
        _commentsTab.setText(String.format(getContext().getString(R.string.screen_comments_tab), _comments.size()));
    }

    private void loadLikes() {
        List<User> likes = DBHelper.getInstance(getContext()).getLikeUsers(_media);
        _likesList.setAdapter(new LikesAdapter(_activity, likes));
        _likesTab.setText(String.format(getContext().getString(R.string.screen_likes_tab), likes.size()));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.send_btn) {
            addComment();
        } else if (v.getId() == R.id.comments_tab) {
            _commentsList.setVisibility(View.VISIBLE);
            // The comment bar shows only with the comments tab, so text can be typed only while
            // the comments are visible.
            findViewById(R.id.comment_bar).setVisibility(View.VISIBLE);
            _likesList.setVisibility(View.GONE);
        } else if (v.getId() == R.id.likes_tab) {
            _commentsList.setVisibility(View.GONE);
            findViewById(R.id.comment_bar).setVisibility(View.GONE);
            _likesList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An empty text is ignored. The comment is stored without a uuid, which is how SyncHeper finds
     * the comments it still has to send.
     */
    private void addComment() {
        String text = _commentEdit.getText().toString().trim();
        // The text is trimmed first, so "  " counts as empty as well.
        if (text.equals(""))
            return;

        Comment comm = new Comment();
        comm.setText(text);
        comm.setMedia_id(_media.getId());
        // The event uuid is set only when the media belongs to a stored event; otherwise event_id
        // stays null.
        Event event = DBHelper.getInstance(getContext()).getEventMedia(_media);
        if (event != null)
            comm.setEventId(event.getUuid());
        comm.setUser_id(_user.getUuid());
        comm.setUsername(_user.getFacebook_name());
        comm.setImage(_user.getImageUrl());
        // Both dates are the same UTC text in CRObject's format, so a fresh comment reads as never
        // edited.
        comm.setCreatedAt(comm.getCurrentDate());
        comm.setUpdatedAt(comm.getCreatedAt());
        long id = DBHelper.getInstance(getContext()).addComment(comm);
        Logger.l("comment added " + id);

        // The field is cleared before the reload, so the sent text is not left behind.
        _commentEdit.setText("");
        Tools.closeKeyboard(_activity, _commentEdit);
        loadComments();
        if (_listener != null)
            _listener.onCommentAdded();
    }

    /**
     * Only the author of a comment may edit or delete it.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Position maps straight into _comments because the adapter was built on this same list.
        final Comment comm = _comments.get(position);
        // Returning false leaves the long press unconsumed for comments of other users or with no
        // author.
        if (comm.getUserId() == null || !comm.getUserId().equals(_user.getUuid()))
            return false;

        String[] actions = new String[]{
                getContext().getString(R.string.screen_comment_edit),
                getContext().getString(R.string.screen_comment_delete)};
        new AlertDialog.Builder(_activity)
                .setItems(actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index in actions: 0 is edit, 1 is delete.
                        if (which == 0)
                            editComment(comm);
                        else
                            deleteComment(comm);
                    }
                }).show();
        return true;
    }

    private void editComment(final Comment comm) {
        final EditText edit = new EditText(_activity);
        edit.setText(comm.getText());
        new AlertDialog.Builder(_activity)
                .setView(edit)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = edit.getText().toString().trim();
                        // An empty edit returns before any write, so the old text stays in the
                        // database.
                        if (text.equals(""))
                            return;
                        comm.setText(text);
                        comm.setUpdatedAt(comm.getCurrentDate());
                        DBHelper db = DBHelper.getInstance(getContext());
                        // The local row is updated first; the queue item only names the comment by
                        // id and uuid, so the sync reads the new text from the row.
                        db.updateComment(_media, comm);
                        // A comment not sent yet goes out with its new text. A sent one is queued
                        // for update.
                        if (comm.getUuid() != null && !comm.getUuid().equals("")) {
                            db.addItemToUpdate(toQueueItem(comm));
                        }
                        Tools.closeKeyboard(_activity, edit);
                        loadComments();
                        if (_listener != null)
                            _listener.update();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * The comment leaves the local list at once. A sent one is also queued for delete on the
     * server.
     */
    private void deleteComment(Comment comm) {
        DBHelper db = DBHelper.getInstance(getContext());
        // A comment without a uuid never reached the server, so it is only removed locally and
        // nothing is queued.
        if (comm.getUuid() != null && !comm.getUuid().equals("")) {
            db.addItemToDelete(toQueueItem(comm));
        }
        db.removeComment(comm);
        loadComments();
        if (_listener != null)
            _listener.update();
    }

    /**
     * Builds the queue entry from the comment's local id and uuid, tagged TYPE_COMMENT so the sync
     * can tell comments apart from events and media.
     */
    private CRObject toQueueItem(Comment comm) {
        CRObject obj = new CRObject();
        obj.setId(comm.getId());
        obj.setUuid(comm.getUuid());
        obj.setType(TYPE_COMMENT);
        return obj;
    }
}
