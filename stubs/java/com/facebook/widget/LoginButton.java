// Stand-in for the Facebook SDK 3 (not the real SDK): the login button. A click opens the
// active session for the configured account (or closes an open one) and reports it to the
// status callback.
package com.facebook.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.SessionState;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {

    static final String LOG_IN_TEXT = "Log in with Facebook";
    static final String LOG_OUT_TEXT = "Log out";

    private final boolean ownText;
    private List<String> readPermissions = new ArrayList<>();
    private Fragment fragment;
    private Session.StatusCallback statusCallback;

    /** Registered on the sessions this button opens: refreshes the text, then reports. */
    private final Session.StatusCallback tracker = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception e) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                updateText();
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        updateText();
                    }
                });
            }
            if (statusCallback != null) {
                statusCallback.call(session, state, e);
            }
        }
    };

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        ownText = TextUtils.isEmpty(getText());
        updateText();
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSession();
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

    private void toggleSession() {
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            session.closeAndClearTokenInformation();
        } else {
            if (session == null || session.isClosed()) {
                Context context = fragment != null && fragment.getActivity() != null
                        ? fragment.getActivity() : getContext();
                session = new Session(context);
                Session.setActiveSession(session);
            }
            session.openForRead(readPermissions, tracker);
        }
        updateText();
    }

    private void updateText() {
        if (ownText) {
            Session session = Session.getActiveSession();
            setText(session != null && session.isOpened() ? LOG_OUT_TEXT : LOG_IN_TEXT);
        }
    }
}
