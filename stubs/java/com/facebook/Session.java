// Stand-in for the Facebook SDK 3 (not the real SDK): a Facebook session. Opening it signs in
// as the account chosen in the accounts file (see Accounts); the state is kept in memory.
package com.facebook;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static volatile Session activeSession;

    private final Context context;
    private final List<StatusCallback> callbacks = new CopyOnWriteArrayList<>();
    private volatile SessionState state = SessionState.CREATED;
    private volatile String accessToken;
    private volatile List<String> permissions = Collections.emptyList();

    public Session(Context context) {
        this.context = context;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        permissions = Collections.emptyList();
        setState(SessionState.CLOSED, null);
    }

    /**
     * Signs in as the configured account and keeps the callback for later state changes.
     * Stand-in entry point used by LoginButton.
     */
    public void openForRead(List<String> readPermissions, StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
        if (isOpened()) {
            setState(state, null);
            return;
        }
        try {
            Accounts.Account account = Accounts.signedIn();
            accessToken = account.token;
            permissions = readPermissions == null
                    ? Collections.<String>emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(readPermissions));
            setState(SessionState.OPENED, null);
        } catch (Exception e) {
            accessToken = null;
            setState(SessionState.CLOSED_LOGIN_FAILED, e);
        }
    }

    private void setState(SessionState newState, Exception exception) {
        state = newState;
        for (StatusCallback callback : callbacks) {
            callback.call(this, newState, exception);
        }
    }

    @Override
    public String toString() {
        return "Session{state=" + state + ", permissions=" + permissions + "}";
    }
}
