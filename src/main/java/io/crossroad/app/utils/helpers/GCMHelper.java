/*
 * Returns the push registration id. It registers with Google Cloud Messaging only when none is
 * stored yet, and keeps the new id in StorageManager for later calls.
 */
package io.crossroad.app.utils.helpers;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import io.crossroad.app.R;
import io.crossroad.app.managers.StorageManager;
import io.crossroad.app.utils.Logger;

import java.io.IOException;

public class GCMHelper {

    public String gcm(Context context) {
        String regid = "";
        try {
            StorageManager storageManager = StorageManager.getInstance();

            if (storageManager.getGCMToken(context).isEmpty()) {
                Logger.l("App not registered on GCM");
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                String senderId = context.getString(R.string.gcm_sender_id);
                // Blocks on the network. If it throws, nothing is stored and the empty string is
                // returned, so the next call tries again.
                regid = gcm.register(senderId);
                Logger.l("Got GCM id: " + regid);
                storageManager.storeGCMToken(context, regid);
            } else {
                regid = storageManager.getGCMToken(context);
                Logger.l("GCM id => " + regid);
            }
        } catch (IOException e) {
            Logger.l("Failed to retrieve GCM id");
            e.printStackTrace();
            regid = "";
        }
        return regid;
    }
}
