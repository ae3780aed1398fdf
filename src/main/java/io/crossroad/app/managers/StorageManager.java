/*
 * Lazily created singleton that stores session data as strings in one private SharedPreferences
 * file: the GCM token, the Facebook token, the user as Gson JSON and a TMP marker. A missing key
 * reads as "". Deleting writes "" instead of removing the key, so an empty string is the "absent"
 * test that isUserLogged relies on.
 */
package io.crossroad.app.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.Session;
import com.google.gson.Gson;

import io.crossroad.app.model.User;

public class StorageManager {

    private static final String PREF_FB_TOKEN = "PREF_FB_TOKEN";
    private static final String PREF_GCM_TOKEN = "PREF_GCM_TOKEN";
    private static final String PREF_USER = "PREF_USER";
    /**
     * Created on the first getInstance call.
     */
    private static StorageManager _instance;
    private static final String PREFS = "PREFS";

    private StorageManager(){}

    public static StorageManager getInstance(){
        if (_instance == null){
            _instance = new StorageManager();
        }
        return _instance;
    }

    private String getPref(Context context, String prefName) {
        SharedPreferences settings = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The "" default is why callers compare with "" rather than null.
        return settings.getString(prefName, "");
    }

    private void storePref(Context context, String prefName, String value) {
        SharedPreferences settings = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(prefName, value);
        // commit writes synchronously before returning.
        editor.commit();
    }

    public String getGCMToken(Context context){
        return getPref(context, PREF_GCM_TOKEN);
    }

    public void storeGCMToken(Context context, String token){
        storePref(context, PREF_GCM_TOKEN, token);
    }

    public String getFbToken(Context context){
        return getPref(context, PREF_FB_TOKEN);
    }

    public void storeFbToken(Context context, String token){
        storePref(context, PREF_FB_TOKEN, token);
    }

    public void deleteFbToken(Context context){
        storePref(context, PREF_FB_TOKEN, "");
    }

    public void storeUser(Context context, User user) {
        storePref(context, PREF_USER, new Gson().toJson(user));
    }

    /**
     * Empty or unparsable JSON gives null; parse exceptions are swallowed.
     */
    public User getUser(Context context){
        String userJson = getPref(context, PREF_USER);
        User user = null;
        try {
            user = new Gson().fromJson(userJson, User.class);
        } catch (Exception e){}

        return user;
    }

    /**
     * Logged in only when both the stored user JSON and the Facebook token are non-empty.
     */
    public boolean isUserLogged(Context context){
        String userJson = getPref(context, PREF_USER);
        return !"".equals(userJson) && !"".equals(getFbToken(context));
    }

    public String getAuthToken(Context context){
        // Returns "" when isUserLogged is false.
        return  (isUserLogged(context)) ? getUser(context).getAuth_token() : "";
    }

    /**
     * Clears the stored user and then the Facebook session. The Facebook token preference is left
     * as is, but isUserLogged still turns false because the user is now "".
     */
    public void deleteUser(Context context) {
        storePref(context, PREF_USER, "");
        Session session = Session.getActiveSession();
        if (session != null) {
            if (!session.isClosed()) {
                session.closeAndClearTokenInformation();
            }
        } else {
            // With no active session, a new one is built from the context and registered so
            // closeAndClearTokenInformation can wipe any cached token.
            session = new Session(context);
            Session.setActiveSession(session);
            session.closeAndClearTokenInformation();
        }
    }

    /**
     * Marker key: getTmp returns "IEXIST" after storeTmp and "" before it.
     */
    private static final String TMP = "TMP";
    public String getTmp(Context context) {
        return getPref(context, TMP);
    }

    public void storeTmp(Context context) {
        storePref(context, TMP, "IEXIST");
    }
}
