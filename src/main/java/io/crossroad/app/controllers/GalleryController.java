/*
 * Full-screen pager over a copy of TimeLineController's media list. It has an info bar with the
 * owner's name and picture, the date and the comment and like counts, plus a fading menu for share
 * and delete. Page changes call updatePicInfo, which reloads the owner only when the owner changes
 * and then refreshes the counters through updateCommNb. Likes change on screen at once and are
 * sent on a background thread, with a postponed local record when sending fails. Deleting queues
 * or removes the media locally, sets the static REFRESH flag and closes the screen. Sharing copies
 * the image on a worker thread and hands the copy to a share intent on the UI thread.
 */
package io.crossroad.app.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import io.crossroad.app.R;
import io.crossroad.app.activities.CommentDialog;
import io.crossroad.app.adapters.GalleryAdapter;
import io.crossroad.app.dao.NetworkHelper;
import io.crossroad.app.dao.WebResponse;
import io.crossroad.app.managers.StorageManager;
import io.crossroad.app.model.CRObject;
import io.crossroad.app.model.Media;
import io.crossroad.app.model.User;
import io.crossroad.app.utils.Constants;
import io.crossroad.app.utils.ImageCache;
import io.crossroad.app.utils.helpers.DBHelper;
import io.crossroad.app.utils.helpers.FileHelper;
import io.crossroad.app.utils.helpers.IntentHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

public class GalleryController extends BaseController implements
        CommentDialog.CommentListener, Animation.AnimationListener, ViewPager.OnPageChangeListener,
        View.OnClickListener, DialogInterface.OnClickListener, GalleryAdapter.IOnShowHideListener {

    /**
     * Intent extra with the page index to open first; 0 when absent.
     */
    public static final String EXTRA_POSITION = "EXTRA_POSITION";
    /**
     * Name of the copy made inside the image cache folder for each share, so a new share
     * overwrites the previous copy.
     */
    private static final String SHARE_IMG = "share.jpg";
    /**
     * Static, and set to true after a delete so other screens can tell the list changed; this
     * class never clears it.
     */
    public static boolean REFRESH = false;
    public static long COMMENT_ID;
    private boolean _showDelete;
    /**
     * Static and written by the share worker thread, then read on the UI thread inside
     * runOnUiThread.
     */
    private static String _shareUrl;
    private ViewPager _pager;

    private TextView _friendName;
    private ImageView _friendPicture;
    private TextView _date;
    /**
     * UUID of the owner whose name and picture are on screen; comparing against it avoids
     * reloading the same owner.
     */
    private String _userUUID;
    private GalleryAdapter _adapter;

    private View _menu;
    private ImageButton _commBtn;
    private ImageButton _likeBtn;
    private TextView _commNb;
    private TextView _likeNb;
    /**
     * Likes of the current media. likeOrUnlike edits this set directly so the count changes before
     * the server answers.
     */
    private Set<String> _likes;

    /**
     * Blocks a second menu toggle while a fade is running; onAnimationEnd clears it.
     */
    private boolean _isAnimating;
    /**
     * A new ArrayList, so removing a deleted item here leaves TimeLineController's list unchanged.
     */
    private List<Media> _medias = new ArrayList<>(TimeLineController._medias);
    private int _position;

    public GalleryController(Activity activity) {
        super(activity);
        _position = activity.getIntent().getIntExtra(EXTRA_POSITION, 0);
        _isAnimating = false;
        // init runs from the constructor, so the views are bound as soon as the controller exists.
        init();
    }

    @Override
    public void init() {
        _friendPicture = (ImageView) findViewById(R.id.friend_picture);
        _friendName = (TextView) findViewById(R.id.friend_name);
        _date = (TextView) findViewById(R.id.date);
        _commNb = (TextView) findViewById(R.id.comm_nb);
        _likeNb = (TextView) findViewById(R.id.like_nb);
        _likeBtn = (ImageButton) findViewById(R.id.like_btn);
        _commBtn = (ImageButton) findViewById(R.id.comm_btn);
        _menu = findViewById(R.id.menu);
        _pager = (ViewPager) findViewById(R.id.gallery_pager);
        _adapter = new GalleryAdapter(getActivity(), _medias, this);
        _pager.setAdapter(_adapter);
        // The page listener is attached after setting the first page, so no onPageSelected fires
        // for it; updatePicInfo is called for it explicitly further down.
        _pager.setCurrentItem(_position);
        _pager.setOnPageChangeListener(this);

        findViewById(R.id.comm_btn).setOnClickListener(this);
        findViewById(R.id.more).setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);
        findViewById(R.id.delete).setOnClickListener(this);
        findViewById(R.id.like_btn).setOnClickListener(this);
        // An empty owner id makes the first updatePicInfo look up the owner.
        _userUUID = "";
        _showDelete = false;
        updatePicInfo(_position);

        // Opening with EXTRA_COMMENT shows the comment dialog at once for the starting media.
        if (getActivity().getIntent() != null && getActivity().getIntent().hasExtra("EXTRA_COMMENT")) {
            COMMENT_ID = 0;
            new CommentDialog(getActivity(), _user, _medias.get(_position)).setListener(this).show();
        }

    }

    @Override
    public void onSuccess(Object obj) {

    }

    @Override
    public void onFail(String err) {

    }

    @Override
    public void onShowHideListener() {
        showHideControls();
    }

    @Override
    public void onPageScrolled(int index, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int index) {
        updatePicInfo(index);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    /**
     * Called for the first page and on every page selection. The owner lookup runs only when the
     * owner changes. For example, paging through three photos of one friend loads the picture
     * once, while the delete visibility, counts and date are set for each page.
     */
    private void updatePicInfo(int index) {
        _position = index;
        if (_medias != null && _medias.size() > 0) {
            Media media = _medias.get(index);
            if (!_userUUID.equals(media.getOwnerId())) {
                User friend = DBHelper.getInstance(getActivity()).getUser(media.getOwnerId());
                if (friend != null) {
                    if (friend.hasImage()) {
                        // Pictures the cache can quick-load go straight into the view; others are
                        // fetched as a thumbnail by an ImageCache task.
                        if (ImageCache.canBeQuickLoaded(friend.getImageUrl())) {
                            ImageCache.quickLoad(getActivity(), friend.getImageUrl(), _friendPicture);
                        } else {
                            new ImageCache(_friendPicture, friend.getImageUrl()).setThumbnail(true).execute();
                        }
                    } else {
                        _friendPicture.setImageResource(R.drawable.amiflou);
                    }
                    _friendName.setText(friend.getFacebook_name());
                }
                // Stored even when the owner is not in the database, so the lookup is not repeated
                // on later pages of that owner and the previous name and picture stay on screen.
                _userUUID = media.getOwnerId();
            }
            _showDelete = media.isOwner(_user);
            findViewById(R.id.delete).setVisibility(_showDelete ? View.VISIBLE : View.GONE);
            findViewById(R.id.delete_separator).setVisibility(_showDelete ? View.VISIBLE : View.GONE);

            updateCommNb();

            _date.setText(media.getCreatedAtUX());
        }
    }

    /**
     * Reads counts for _medias.get(_position), so _position must already hold the shown page. The
     * like icon is on when the set holds the current user's uuid.
     */
    private void updateCommNb() {
        int commNb = DBHelper.getInstance(getActivity()).getCommentsNb(_medias.get(_position));
        _commNb.setText(commNb + "");
        _commBtn.setImageResource(commNb > 0 ? R.drawable.comm_on : R.drawable.comm_off);
        _likes = DBHelper.getInstance(getActivity()).getLikes(_medias.get(_position));
        _likeNb.setText(_likes.size() + "");
        _likeBtn.setImageResource(_likes.contains(_user.getUuid()) ? R.drawable.like_on : R.drawable.like_off);
    }

    /**
     * more, delete and share reach the final hideOrShowMenu. For more, that second call does
     * nothing, because the first call already set _isAnimating.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.more) {
            hideOrShowMenu();
        } else if (v.getId() == R.id.delete) {
            delete();
        } else if (v.getId() == R.id.share) {
            share();
        } else if (v.getId() == R.id.comm_btn) {
            new CommentDialog(getActivity(), _user, _medias.get(_position)).setListener(this).show();
            // The comment and like buttons sit outside the menu, so they return before it is
            // toggled.
            return;
        } else if (v.getId() == R.id.like_btn) {
            likeOrUnlike();
            return;
        } else {
            return;
        }

        hideOrShowMenu();
    }

    /**
     * The set, count and icon change before the request is sent. For example, with likes {a, b}
     * and the user a, the count shows 1 and the icon turns off at once.
     */
    private void likeOrUnlike() {
        if (_likes.contains(_user.getUuid())) {
            _likes.remove(_user.getUuid());
            _likeNb.setText(_likes.size() + "");
            _likeBtn.setImageResource(_likes.contains(_user.getUuid()) ? R.drawable.like_on : R.drawable.like_off);
            sendLike(_medias.get(_position), false);
        } else {
            _likes.add(_user.getUuid());
            _likeNb.setText(_likes.size() + "");
            _likeBtn.setImageResource(_likes.contains(_user.getUuid()) ? R.drawable.like_on : R.drawable.like_off);
            sendLike(_medias.get(_position), true);
        }
    }

    /**
     * Sends a PUT with an empty body to the media's likes URL using the stored auth token.
     * updateLike runs in finally whatever the outcome. When the response code is not OK, or a JSON
     * or IO error left codeOk false, postponeLike also records the like.
     */
    private void sendLike(final Media media, final boolean isLiked) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                boolean codeOk = false;
                try {
                    String token = StorageManager.getInstance().getAuthToken(getActivity());
                    WebResponse response = new NetworkHelper().executeWebPut(
                            Constants.getLikesUrl(media.getUuid()), "", token);
                    codeOk = response.isCodeOk();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    DBHelper.getInstance(getActivity()).updateLike(media, _user);
                }
                // Keep the like locally so it can be sent again later
                if (!codeOk) {
                    DBHelper.getInstance(getActivity()).postponeLike(media, _user);
                }
            }
        });
        thread.start();
    }

    /**
     * The visibility is set right away and the fade only plays over it; _isAnimating ignores
     * further toggles until onAnimationEnd.
     */
    private void hideOrShowMenu() {
        if (!_isAnimating) {
            _isAnimating = true;

            if (_menu.getVisibility() == View.VISIBLE) {
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                anim.setAnimationListener(this);
                _menu.startAnimation(anim);
                _menu.setVisibility(View.GONE);
            } else {
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                anim.setAnimationListener(this);
                _menu.startAnimation(anim);
                _menu.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Called through onShowHideListener from the adapter. Info and buttons hide or show together,
     * and in both cases an open, idle menu is closed.
     */
    private void showHideControls() {
        if (findViewById(R.id.info).getVisibility() == View.VISIBLE) {
            findViewById(R.id.info).setVisibility(View.GONE);
            findViewById(R.id.buttons).setVisibility(View.GONE);
            if (!_isAnimating && _menu.getVisibility() == View.VISIBLE) {
                hideOrShowMenu();
            }
        } else {
            findViewById(R.id.info).setVisibility(View.VISIBLE);
            findViewById(R.id.buttons).setVisibility(View.VISIBLE);
            if (!_isAnimating && _menu.getVisibility() == View.VISIBLE) {
                hideOrShowMenu();
            }
            // Delete and its separator come back only for media the user owns, as decided by the
            // last updatePicInfo.
            if (_showDelete) {
                findViewById(R.id.delete).setVisibility(View.VISIBLE);
                findViewById(R.id.delete_separator).setVisibility(View.VISIBLE);
            }
        }
    }

    private void delete() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete_media_title)
                .setMessage(R.string.delete_picture)
                .setPositiveButton(android.R.string.yes, this)
                .setNegativeButton(android.R.string.no, null).show();
    }

    private void share() {
        // The dialog cannot be cancelled, so it stays until the worker posts back to the UI
        // thread.
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getActivity().getString(R.string.sharing));
        dialog.setCancelable(false);
        dialog.show();

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // The page is read from the pager at the moment the worker runs.
                Media m = _medias.get(_pager.getCurrentItem());
                _shareUrl = m.getFinalUri();
                // Remote URIs starting with http are mapped to their file in the image cache
                // folder; other values are used as local paths.
                if (_shareUrl.startsWith("http")) {
                    _shareUrl = ImageCache.getFullFilename(_shareUrl);
                    _shareUrl = ImageCache.getCacheFolderPath() + _shareUrl;
                }

                final String newUrl = ImageCache.getCacheFolderPath() + SHARE_IMG;
                // If the copy fails, for example because the source file is missing, the share
                // uses the source path itself.
                if (copyFile(_shareUrl, newUrl)) {
                    _shareUrl = newUrl;
                }

                // Dismissing the dialog and starting the share are posted to the UI thread, since
                // Android views must be touched there.
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dialog.dismiss();
                        IntentHelper.shareImage(getActivity(), _shareUrl);
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Returns false without creating the destination when the source is missing; otherwise returns
     * FileHelper's result.
     */
    private boolean copyFile(String srcUri, String newUri) {
        File src = new File(srcUri);
        if (src.exists()) {
            File dst = new File(newUri);
            return new FileHelper().copyFile(src, dst);
        }
        return false;
    }

    /**
     * Positive button of the delete dialog. Media with a non-empty uuid are queued for deletion as
     * Media.TYPE. Others are removed from the database and their file at once.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Media m = _medias.get(_pager.getCurrentItem());
        if (m.getUuid() != null && !m.getUuid().equals("")) {
            CRObject obj = new CRObject();
            obj.setUuid(m.getUuid());
            obj.setId(m.getId());
            obj.setType(Media.TYPE);
            DBHelper.getInstance(getActivity()).addItemToDelete(obj);
        } else {
            DBHelper.getInstance(getActivity()).deleteMedia(m);
            File image = new File(m.getFilename());
            if (image.exists())
                image.delete();
        }

        // The item is removed and the adapter notified before finish, and REFRESH tells other
        // screens to reload.
        _medias.remove(m);
        _adapter.notifyDataSetChanged();
        REFRESH = true;
        finish();
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Lets the next menu toggle run.
        _isAnimating = false;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onCommentAdded() {
        // Re-reads both counts from the database after a new comment.
        updateCommNb();
    }

    @Override
    public void update() {
        // Re-reads the comment and like counts for the current page.
        updateCommNb();
    }
}
