/*
 * Shows the members of one event in a grid and lets the user invite more friends to it. The
 * constructor loads the event once by its id and wires three buttons. Each onResume reloads the
 * members from the local database. Tapping the invite view opens AddFriendActivity for a result.
 * The friend ids it returns become local invites with status 2, and after each one is stored a
 * background thread asks SyncHeper to send unsent invites.
 */
package io.crossroad.app.controllers;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import io.crossroad.app.R;
import io.crossroad.app.activities.AddFriendActivity;
import io.crossroad.app.activities.EventActivity;
import io.crossroad.app.adapters.FriendAdapter;
import io.crossroad.app.model.Event;
import io.crossroad.app.model.Invite;
import io.crossroad.app.model.User;
import io.crossroad.app.service.SyncHeper;
import io.crossroad.app.utils.helpers.DBHelper;

import java.util.List;

public class FriendController extends BaseController implements View.OnClickListener {

    /**
     * Id of the shown event, passed to AddFriendActivity and stored on every new invite.
     */
    private long _eventId;
    /**
     * Read only once in the constructor, so the title and short id sent to AddFriendActivity come
     * from that single read.
     */
    private Event _event;
    private GridView _memberGrid;
    private List<User> members;

    public FriendController(Activity activity, View rootView, Fragment fragment, long id) {
        super(activity, rootView, fragment);
        _eventId = id;
        _event = DBHelper.getInstance(getActivity()).getEvent(_eventId);
        _memberGrid = (GridView) _rootView.findViewById(R.id.friends_gridview);

        _rootView.findViewById(R.id.open_menu_btn).setOnClickListener(this);
        _rootView.findViewById(R.id.options_btn).setOnClickListener(this);
        _rootView.findViewById(R.id.invite_view).setOnClickListener(this);
    }

    @Override
    public void init() {
    }

    /**
     * Called from every onResume, so friends invited in AddFriendActivity show up when the user
     * comes back to this screen.
     */
    private void load() {
        members = DBHelper.getInstance(getActivity()).getMembers(_user, _event);
        // The empty overlay is hidden only for two or more members, so a list of exactly one
        // member still shows it, as do null and empty lists.
        if (members != null && members.size() > 1) {
            _rootView.findViewById(R.id.empty_overlay).setVisibility(View.GONE);
        } else {
            _rootView.findViewById(R.id.empty_overlay).setVisibility(View.VISIBLE);
        }
        // A new adapter is built on each load instead of refreshing the old one.
        _memberGrid.setAdapter(new FriendAdapter(getActivity(), members));
    }

    @Override
    public void onResume() {
        super.onResume();
        load();
    }

    @Override
    public void onSuccess(Object obj) {
    }

    @Override
    public void onFail(String err) {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.open_menu_btn) {
            ((EventActivity) getActivity()).openDrawer();
        } else if (v.getId() == R.id.options_btn) {

        } else if (v.getId() == R.id.invite_view) {
            Intent intent = new Intent(getActivity(), AddFriendActivity.class);
            intent.putExtra("EXTRA_EVENT", _eventId);
            intent.putExtra("EXTRA_CROSSBOOK_TITLE", _event.getTitle());
            intent.putExtra("EXTRA_CROSSBOOK_SHORT_ID", _event.getShortId());
            // Started through the fragment with request code ADD_FRIENDS, which onActivityResult
            // checks before reading the returned ids.
            getFragment().startActivityForResult(intent, AddFriendActivity.ADD_FRIENDS);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful ADD_FRIENDS result that carries EXTRA_FRIENDS is handled; cancelled or
        // other results fall through with no effect.
        if (requestCode == AddFriendActivity.ADD_FRIENDS && resultCode == Activity.RESULT_OK
                && data != null && data.hasExtra("EXTRA_FRIENDS")) {
            final String[] friendsId = data.getStringArrayExtra("EXTRA_FRIENDS");

            if (friendsId != null && friendsId.length > 0) {

                for (String id : friendsId) {
                    DBHelper dbHelper = DBHelper.getInstance(getActivity());
                    // Ids that have no user in the local database are skipped without an invite.
                    User friend = dbHelper.getUser(id);

                    if (friend != null) {
                        Invite invite = new Invite();
                        invite.setOwner(_user.getUuid());
                        invite.setReceiver(friend.getUuid());
                        invite.setEvent(_eventId);
                        invite.setStatus(2);
                        dbHelper.addInvite(invite);

                        // One thread starts per invited friend, and each one asks to sync all
                        // unsent invites of _user, not only the invite just added.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    SyncHeper.getInstance().init(getActivity()).syncUnsentInvites(getActivity(), _user);
                                } catch (Exception e) { // Catch all exceptions to prevent crashes
                                }
                            }
                        }).start();
                    }
                }
            }
        }
    }
}
