/*
 * Parse push receiver that overrides three hooks, each of which only writes a log line. None of
 * them calls the superclass, and getNotification returns null.
 */
package io.crossroad.app.activities;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.parse.ParsePushBroadcastReceiver;

import io.crossroad.app.utils.Logger;

public class ParseReceiver extends ParsePushBroadcastReceiver {
    public static final String PARSE_DATA_KEY = "com.parse.Data";
    @Override
    protected Notification getNotification(Context context, Intent intent) {
        Logger.e("PARSEEE getNotification");

        return null;
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        Logger.e("PARSEEE onPushOpen");

    }

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        Logger.e("PARSE onPushReceive");
    }
}
