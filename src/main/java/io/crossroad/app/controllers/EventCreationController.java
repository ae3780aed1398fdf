/*
 * Backs the new-event form. init prepares a blank event with a fresh short id. The friends button
 * opens a picker whose chosen ids come back through onActivityResult. The done or add button saves
 * the event, the owner as member and one invite per chosen friend found locally, then returns the
 * new id to the caller and closes. A back press inside the title field closes the form without
 * saving.
 */
package io.crossroad.app.controllers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import io.crossroad.app.R;
import io.crossroad.app.activities.AddFriendActivity;
import io.crossroad.app.model.Event;
import io.crossroad.app.model.Invite;
import io.crossroad.app.model.User;
import io.crossroad.app.utils.Tools;
import io.crossroad.app.utils.helpers.DBHelper;
import io.crossroad.app.utils.ui.EditTextBack;

public class EventCreationController extends BaseController implements View.OnClickListener, EditTextBack.OnBackButtonListener
{
	public static final String EXTRA_EVENT = "EXTRA_EVENT";
	private EditTextBack	_title;
	private Event			_event;
	private TextView		_invited;
	/**
	 * Kept equal to the length of _friendsId after each picker result; only the invited label
	 * reads it.
	 */
	private int				_friendsNb;
	private String[]		_friendsId;
	private View			_mainView;

	public EventCreationController(Activity activity)
	{
		super(activity);
	}

	@SuppressLint("WrongViewCast")
	@Override
	public void init()
	{
		_mainView = findViewById(R.id.mainView);
		_invited = (TextView) findViewById(R.id.invited);
		_friendsNb = 0;
		updateFriendsNumber();
		findViewById(R.id.done_btn).setOnClickListener(this);
		findViewById(R.id.add_btn).setOnClickListener(this);
		findViewById(R.id.add_friends_button).setOnClickListener(this);
		_title = (EditTextBack) findViewById(R.id.title);
		_title.setOnBackButtonListener(this);
		_event = new Event();
		_event.setShortId(Event.getNewShortId());
	}

	private void updateFriendsNumber()
	{
		_invited.setText(String.format(getActivity().getString(R.string.add_cr_invited), _friendsNb));
	}

	@Override
	public void onSuccess(Object obj)
	{}

	@Override
	public void onFail(String error)
	{}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void setBackground(Bitmap bmp)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			_mainView.setBackground(new BitmapDrawable(this.getActivity().getResources(), bmp));
		else
			_mainView.setBackgroundDrawable(new BitmapDrawable(this.getActivity().getResources(), bmp));
	}

	@Override
	public void onClick(View v)
	{
		// An empty title leaves the form open and saves nothing.
		if (v.getId() == R.id.done_btn || v.getId() == R.id.add_btn) // done
		{
			String str = _title.getText().toString();
			if (str == null || str.equals(""))
				return;
			else
				_event.setTitle(_title.getText().toString());
			// Created and updated times both get the current date, and the signed-in user becomes
			// the owner.
			_event.setCreatedAt(_event.getCurrentDate());
			_event.setUpdatedAt(_event.getCurrentDate());
			_event.setOwnerId(_user.getUuid());
			DBHelper db = DBHelper.getInstance(getActivity());
			long id = db.addEvent(_user, _event);
			// id > 0 means the event was stored, with the owner as its member. Invites are written
			// when at least one friend was picked. Friends missing from the local users table get
			// no invite.
			if (id > 0)
				db.addMember(_event, _user);
			if (id > 0 && _friendsId != null && _friendsId.length > 0)
			{
				for (String uuid : _friendsId)
				{
					User friend = db.getUser(uuid);
					if (friend != null)
					{
						Invite invite = new Invite();
						invite.setOwner(_user.getUuid());
						invite.setReceiver(friend.getUuid());
						invite.setEvent(id);
						// Each invite is stored with status 2, the same value EventController sets
						// on accept.
						invite.setStatus(2);
						db.addInvite(invite);
					}
				}
			}
			// The id is returned even when it is not positive; EventController acts only on ids
			// above 0. The keyboard is closed before the activity finishes.
			Intent res = new Intent();
			res.putExtra(EXTRA_EVENT, id);
			getActivity().setResult(Activity.RESULT_OK, res);
			Tools.closeKeyboard(getActivity(), _title);
			finish();
		}
		else if (v.getId() == R.id.add_friends_button) // add friends
		{
			Intent intent = new Intent(getActivity(), AddFriendActivity.class);
			// The picker receives event 0, the typed title (empty when the text is null), the
			// short id and, if any, the ids chosen before.
			intent.putExtra("EXTRA_EVENT", 0);
			intent.putExtra("EXTRA_CROSSBOOK_TITLE", (_title.getText() != null ? _title.getText().toString() : ""));
			intent.putExtra("EXTRA_CROSSBOOK_SHORT_ID", _event.getShortId());
			if (_friendsNb > 0 && _friendsId != null && _friendsId.length > 0)
				intent.putExtra("EXTRA_FRIENDS", _friendsId);
			getActivity().startActivityForResult(intent, AddFriendActivity.ADD_FRIENDS);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		updateFriendsNumber();
	}
	
	
	@Override
	public boolean OnEditTextBackButton()
	{
		finish();
		return (true);
	}

	/**
	 * Only a successful picker result carrying the friends extra changes the selection, and it
	 * replaces rather than extends the old one: picking 2 friends and then 3 others leaves 3.
	 */
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent datas)
	{
		if (reqCode == AddFriendActivity.ADD_FRIENDS && resCode == Activity.RESULT_OK && datas != null)
		{
			if (datas.hasExtra("EXTRA_FRIENDS"))
			{
				_friendsId = datas.getStringArrayExtra("EXTRA_FRIENDS");
				_friendsNb = _friendsId.length;
				updateFriendsNumber();
			}
		}
	}
}
