/*
 * Fetches the signed-in user's friend list from the web service and copies into the local database
 * each friend not yet linked to that user. init starts the request with this controller as the
 * callback. onSuccess parses the JSON reply into users, stores any user missing from the users
 * table before linking it, and calls refresh once if at least one link was added.
 */
package io.crossroad.app.controllers;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.crossroad.app.dao.WebRequest;
import io.crossroad.app.model.User;
import io.crossroad.app.utils.helpers.DBHelper;

import java.util.Collection;
import java.util.List;

public class AddFriendController extends BaseController
{
	protected AddFriendController(Activity activity)
	{
		super(activity);
	}

	@Override
	public void init()
	{
		new WebRequest(getActivity(), "https://api.meetup-app.example/me/friends/").setCallback(this).execute();
	}

	@Override
	public void onSuccess(Object obj)
	{
		boolean userAdded = false;
		List<User> users = new Gson().fromJson(obj.toString(), new TypeToken<Collection<User>>() {}.getType());
		for (User user : users)
		{
			// Only pairs missing from friends are stored, so a repeated reply adds no duplicate
			// links.
			if (!DBHelper.getInstance(getActivity()).doesRowExists("friends", "user_id", _user.getUuid(), "friend_id", user.getUuid()))
			{
				if (!DBHelper.getInstance(getActivity()).doesRowExists("users", "uuid", user.getUuid()))
					DBHelper.getInstance(getActivity()).addUser(user);
				DBHelper.getInstance(getActivity()).addFriend(_user, user);
				userAdded = true;
			}
		}
		if (userAdded)
			refresh();
	}

	@Override
	public void onFail(String error)
	{
	}

	private void refresh()
	{

	}

}
