/*
 * Login screen. init sets up the image cache and starts SyncService. It then either jumps to
 * MainActivity when a user is already stored, or wires the Facebook LoginButton with the
 * user_friends permission. When the session opens, a "me" request runs. For a returned user, the
 * button is swapped for the progress bar, and the access token is sent to the login web service
 * and stored. The reply reaches onSuccess, which parses it into a User, stores it, adds it to the
 * users table if its uuid is new and opens MainActivity; onFail brings the button back.
 */
package io.crossroad.app.controllers;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.gson.Gson;

import io.crossroad.app.R;
import io.crossroad.app.activities.MainActivity;
import io.crossroad.app.dao.WebRequest;
import io.crossroad.app.managers.StorageManager;
import io.crossroad.app.model.User;
import io.crossroad.app.service.SyncService;
import io.crossroad.app.utils.ImageCache;
import io.crossroad.app.utils.Logger;
import io.crossroad.app.utils.helpers.DBHelper;

import java.util.Arrays;

public class LoginController extends BaseController {

    private LoginButton _fbButton;
    private UiLifecycleHelper _uiHelper;
    private ProgressBar _progressBar;
    private boolean _isFirstLogin;

    public LoginController(Activity activity) {
        super(activity);
    }

    @Override
    public void init() {
        // Runs before the logged-in check, so the cache is ready even when the screen is skipped.
        ImageCache.init(getActivity(), R.string.main_folder);
        Intent intent = new Intent(getActivity(), SyncService.class);
        getActivity().startService(intent);
        _isFirstLogin = true;

        _fbButton = (LoginButton) findViewById(R.id.fb_login_btn);
        _progressBar = (ProgressBar) findViewById(R.id.progress);

        // Stored logins skip straight to MainActivity, and the log only says whether a token is
        // stored. finish does not stop this method, so the button setup below still runs.
        if (StorageManager.getInstance().isUserLogged(getActivity())) {
            _isFirstLogin = false;
            Logger.l("fbToken = " + (StorageManager.getInstance().getFbToken(getActivity()) != null ? "<stored>" : "null"));
            _fbButton.setVisibility(View.GONE);
            _progressBar.setVisibility(View.VISIBLE);
            startActivity(new Intent(getActivity(), MainActivity.class));
            finish();
        }

        _fbButton.setReadPermissions(Arrays.asList("user_friends"));
        _fbButton.setFragment(getSupportFragment());

        Session.StatusCallback callback = new CallBackHandler();
        _fbButton.setSessionStatusCallback(callback);

        // The same callback serves both the button and the lifecycle helper.
        _uiHelper = new UiLifecycleHelper(getActivity(), callback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded through onActivityResult_2 only once init has created the button.
        if (_fbButton != null) {
            _fbButton.onActivityResult_2(requestCode, resultCode, data);
        }
    }

    private class CallBackHandler implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception e) {
            Logger.l("facebook changing");
            Logger.l("facebook state " + state.toString());

            // Only an opened state fetches the user; closed states are just logged.
            if (state.isOpened()) {
                Logger.l("facebook connected");
                getFbUser();
            }

            if (state.isClosed()) {
                Logger.l("facebook disconnected");
            }
        }
    }

    private void getFbUser() {

        final Session session = Session.getActiveSession();

        if (session != null && session.isOpened()) {
            Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

                @Override
                public void onCompleted(GraphUser user, Response response) {
                    // Replies for a session that is no longer the active one are ignored, for
                    // example after another login started during the request.
                    if (session == Session.getActiveSession()) {
                        if (user != null) {
                            Logger.l("fbToken received");
                            Logger.l("fbUser=" + user.getId());
                            Logger.l("fbProfile=" + user.getName());
                            // View changes are posted to the UI thread.
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    _fbButton.setVisibility(View.GONE);
                                    _progressBar.setVisibility(View.VISIBLE);
                                }
                            });
                            // The access token goes in the URL path, and this controller is the
                            // callback, so the reply lands in onSuccess or onFail.
                            new WebRequest(
                                    getActivity(),
                                    "https://api.service.example/login/" + session.getAccessToken()).setCallback(
                                    LoginController.this).execute();
                            // Stored as soon as the request starts, before any reply arrives.
                            StorageManager.getInstance().storeFbToken(
                                    getActivity(),
                                    session.getAccessToken());
                        }
                    }
                }
            });
            Request.executeBatchAsync(request);
        }
    }

    @Override
    public void onSuccess(Object obj) {
        // The reply text is parsed with Gson into a User before anything is stored.
        User user = new Gson().fromJson(obj.toString(), User.class);
        StorageManager.getInstance().storeUser(getActivity(), user);
        addUser(user);
        // Logs only whether an auth token came back, never the token itself.
        Logger.l("User RECEIVED token = " + (user.getAuth_token() != null ? "<received>" : "null"));
        start();
    }

    @Override
    public void onFail(String err) {
        // The button comes back so the user can try again.
        _progressBar.setVisibility(View.GONE);
        _fbButton.setVisibility(View.VISIBLE);
    }

    private void start() {
        startActivity(new Intent(getActivity(), MainActivity.class));
        // finish removes the login screen, so Back from MainActivity does not return here.
        finish();
    }

    private void addUser(User user) {
        DBHelper dbHelper = DBHelper.getInstance(getActivity());
        // An existing row with the same uuid is left as it is and not updated.
        if (!dbHelper.doesRowExists("users", "uuid", user.getUuid())) {
            dbHelper.addUser(user);
        }
    }

}
