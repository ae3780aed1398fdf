// Stand-in for the Facebook SDK 3 (not the real SDK): the login button. A click opens the
// active session for the configured account and reports it to the status callback.
package com.facebook.widget;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {

    private List<String> readPermissions = new ArrayList<>();
    private Fragment fragment;
    private Session.StatusCallback statusCallback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (TextUtils.isEmpty(getText())) {
            setText("Log in with Facebook");
        }
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openSession();
            }
        });
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = permissions == null ? new ArrayList<String>() : new ArrayList<>(permissions);
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setSessionStatusCallback(Session.StatusCallback callback) {
        statusCallback = callback;
    }

    /**
     * This stand-in opens sessions without starting a login activity, so no activity result
     * belongs to it.
     */
    public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void openSession() {
        Session session = Session.getActiveSession();
        if (session == null || session.isClosed()) {
            Context context = fragment != null && fragment.getActivity() != null
                    ? fragment.getActivity() : getContext();
            session = new Session(context);
            Session.setActiveSession(session);
        }
        if (!session.isOpened()) {
            session.openForRead(readPermissions, statusCallback);
        }
    }
}
