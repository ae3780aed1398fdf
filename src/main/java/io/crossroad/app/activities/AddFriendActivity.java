/*
 * Shows the current user's friends from the local database in a filterable, checkable list and
 * returns the checked set to the caller. onCreate reads friends through DBHelper, sorts them,
 * marks those passed in EXTRA_FRIENDS as checked, and then requests the friends endpoint. The
 * response arrives in onSuccess, which stores new users and friendships in the database and calls
 * refresh to merge them into the shown list. Text typed in the search field filters the adapter.
 * The done button returns the adapter's checked set under EXTRA_FRIENDS with RESULT_OK, and the
 * mail and SMS buttons open invitations carrying the event title and short id.
 */
package io.crossroad.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.crossroad.app.R;
import io.crossroad.app.adapters.FriendListAdapter;
import io.crossroad.app.dao.WebCallback;
import io.crossroad.app.dao.WebRequest;
import io.crossroad.app.managers.StorageManager;
import io.crossroad.app.model.User;
import io.crossroad.app.utils.Logger;
import io.crossroad.app.utils.helpers.DBHelper;
import io.crossroad.app.utils.helpers.IntentHelper;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class AddFriendActivity extends Activity implements WebCallback, View.OnClickListener, AdapterView.OnItemClickListener {
    public static final int ADD_FRIENDS = 45114;
    public static final String EXTRA_CROSSBOOK_SHORT_ID = "EXTRA_CROSSBOOK_SHORT_ID";
    public static final String EXTRA_CROSSBOOK_TITLE = "EXTRA_CROSSBOOK_TITLE";
    public static final String EXTRA_EVENT = "EXTRA_EVENT";
    public static final String EXTRA_FRIENDS = "EXTRA_FRIENDS";
    private static final String NAME_SEPARATOR = "  ";
    /**
     * Request codes that onActivityResult uses to decide whether the picked contact should yield
     * an email address or a phone number.
     */
    private static final int PICK_CONTACT_FOR_MAIL = 1211;
    private static final int PICK_CONTACT_FOR_SMS = 1213;
    private FriendListAdapter _adapter;
    private String _eventShortId;
    private String _eventTitle;
    /**
     * Backing list for onItemClick positions and for the uuid check in refresh, which appends to
     * it in place.
     */
    private List<User> _friends;
    private ListView _friendsList;
    private EditText _search;
    private User _user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_friend);
        // Literal keys equal to EXTRA_CROSSBOOK_TITLE and EXTRA_CROSSBOOK_SHORT_ID; each value is
        // null if the caller left that extra out.
        this._eventTitle = getIntent().getStringExtra("EXTRA_CROSSBOOK_TITLE");
        this._eventShortId = getIntent().getStringExtra("EXTRA_CROSSBOOK_SHORT_ID");
        this._friendsList = (ListView) findViewById(R.id.friends_list);
        this._search = (EditText) findViewById(R.id.search);
        this._user = StorageManager.getInstance().getUser(this);
        this._friends = DBHelper.getInstance(this).getFriends(this._user);
        User.sort(this._friends);
        // An empty friend list hides the list view.
        this._friendsList.setVisibility((this._friends == null || this._friends.size() <= 0) ? View.GONE : View.VISIBLE);
        this._adapter = new FriendListAdapter(this, this._friends);
        // Uses the same key the done button writes, so a caller can pass an earlier result back in
        // to keep those entries checked.
        if (getIntent().hasExtra(EXTRA_FRIENDS)) {
            this._adapter.setChecked(getIntent().getStringArrayExtra(EXTRA_FRIENDS));
        }
        this._friendsList.setAdapter(this._adapter);
        this._friendsList.setOnItemClickListener(this);
        this._search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke; Android's Filter does the filtering in the background
                // and publishes the results to the adapter later.
                AddFriendActivity.this._adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The list is already filled from the database at this point, so stored friends show at
        // once and server results are merged in onSuccess; onFail does nothing, so a failed
        // request leaves the local list as it is.
        new WebRequest(this, "https://api.appservice.example/me/friends/").setCallback(this).execute();
        findViewById(R.id.done_btn).setOnClickListener(this);
        findViewById(R.id.invite_mail_btn).setOnClickListener(this);
        findViewById(R.id.invite_sms_btn).setOnClickListener(this);
    }

    /**
     * Re-reads friends from the database and appends only those whose uuid is not already in
     * _friends. The list is filtered again only when something was added.
     */
    private void refresh() {
        List<User> items = DBHelper.getInstance(this).getFriends(this._user);
        boolean refresh = false;
        for (User item : items) {
            boolean alreadyExists = false;
            // There is no break, so every item is compared against the whole list; matching is by
            // uuid only.
            for (User user : this._friends) {
                if (item.getUuid().equals(user.getUuid())) {
                    alreadyExists = true;
                }
            }
            if (!alreadyExists) {
                // New friends go at the end without sorting, unlike the sorted list built in
                // onCreate.
                this._friends.add(item);
                refresh = true;
            }
        }
        if (refresh) {
            // The adapter shows a filtered copy of _friends, so the filter is applied again.
            this._adapter.getFilter().filter(this._search.getText());
        }
        // Checked again because the first fetch can turn an empty list into a non-empty one.
        this._friendsList.setVisibility((this._friends == null || this._friends.size() <= 0) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onSuccess(Object data) {
        Gson gson = new Gson();
        // Gson builds an ArrayList for a Collection type, so the result can be assigned to a List.
        List<User> friendList = gson.fromJson(data.toString(), new TypeToken<Collection<User>>() {
        }.getType());
        boolean mustRefresh = false;
        for (User friend : friendList) {
            // Only pairs missing from the friends table are handled, so repeated fetches add no
            // duplicate rows; the user row is inserted first when absent.
            if (!DBHelper.getInstance(this).doesRowExists("friends", "user_id", this._user.getUuid(), "friend_id", friend.getUuid())) {
                if (!DBHelper.getInstance(this).doesRowExists("users", "uuid", friend.getUuid())) {
                    DBHelper.getInstance(this).addUser(friend);
                }
                DBHelper.getInstance(this).addFriend(this._user, friend);
                mustRefresh = true;
            }
        }
        // Example: if 5 friends come back and 3 are already linked, 2 rows are added and refresh
        // runs once.
        if (mustRefresh) {
            refresh();
        }
    }

    @Override
    public void onFail(String error) {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.done_btn) {
            Set<String> friendIds = this._adapter.getChecked();
            Intent intent = new Intent();
            // An empty selection gives an empty array, not null.
            intent.putExtra(EXTRA_FRIENDS, friendIds.toArray(new String[friendIds.size()]));
            setResult(RESULT_OK, intent);
            finish();
        } else if (v.getId() == R.id.invite_mail_btn) {
            // A null recipient opens the mail with no address filled in.
            IntentHelper.writeMail(this, null, String.format(getString(R.string.invite_mail_subject), this._eventTitle), String.format(getString(R.string.invite_mail_content), this._eventTitle, this._eventShortId));
        } else if (v.getId() == R.id.invite_sms_btn) {
            IntentHelper.sendSMS(this, "", String.format(getString(R.string.invite_sms_content), this._eventTitle, this._eventShortId));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; cancelled pickers do nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PICK_CONTACT_FOR_MAIL:
                    IntentHelper.writeMail(this, getContact(data, ContactsContract.CommonDataKinds.Email.ADDRESS), String.format(getString(R.string.invite_mail_subject), this._eventTitle), String.format(getString(R.string.invite_mail_content), this._eventTitle, this._eventShortId));
                    return;
                case PICK_CONTACT_FOR_SMS:
                    IntentHelper.sendSMS(this, getContact(data, ContactsContract.CommonDataKinds.Phone.NUMBER), String.format(getString(R.string.invite_sms_content), this._eventTitle, this._eventShortId));
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Queries the picked contact's URI for one column and returns the first row's value, or ""
     * when there are no rows; the column is Email.ADDRESS or Phone.NUMBER, depending on the
     * request code.
     */
    private String getContact(Intent data, String column) {
        String number;
        Uri contactData = data.getData();
        String[] projection = {column};
        Cursor cursor = getContentResolver().query(contactData, projection, null, null, null);
        if (cursor.moveToFirst()) {
            number = cursor.getString(cursor.getColumnIndex(projection[0]));
            Logger.e("Contact: " + contactData.toString() + " " + number);
        } else {
            number = "";
        }
        // The cursor is closed before returning, on both paths.
        cursor.close();
        return number;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Only passes the tapped friend's name to Logger.l.
        User user = this._friends.get(position);
        Logger.l(user.getFacebook_name());
    }
}
