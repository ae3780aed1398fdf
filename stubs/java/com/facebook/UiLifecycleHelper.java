// Stand-in for the Facebook SDK 3 (not the real SDK): ties a session status callback to an
// activity. The app only constructs it; the LoginButton reports the session changes.
package com.facebook;

import android.app.Activity;

public class UiLifecycleHelper {

    private final Activity activity;
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        if (activity == null) {
            throw new IllegalArgumentException("activity cannot be null");
        }
        this.activity = activity;
        this.callback = callback;
    }
}
