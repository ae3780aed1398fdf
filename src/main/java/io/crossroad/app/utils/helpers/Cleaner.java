package io.crossroad.app.utils.helpers;

import android.app.Activity;

import io.crossroad.app.dao.NetworkHelper;
import io.crossroad.app.managers.StorageManager;
import io.crossroad.app.model.Event;
import io.crossroad.app.model.User;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class Cleaner {

    /**
     * Runs on a new thread and returns at once. The activity is captured for the thread's whole
     * lifetime.
     */
    public void removeAll(final Activity activity) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                User user = null;
                try {
                    user = StorageManager.getInstance().getUser(activity);
                    List<Event> userEvents = DBHelper.getInstance(activity).getUserEvents(user);
                    for (Event e : userEvents) {
                        NetworkHelper nw = new NetworkHelper();
                        nw.executeDeleteWebRequest("https://api.service.example/me/event/" + e.getUuid(), user.getAuth_token());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                // The local data is wiped only once every remote delete went through; after a
                // failed one it stays, so no event is lost here while it is still on the server.
                DBHelper.getInstance(activity).deleteAll(activity);


            }
        });
        t.start();
    }
}
