// Stand-in for the Facebook SDK 3 (not the real SDK): Graph "me" requests, answered from the
// accounts file by resolving the session's access token.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    /**
     * Runs the requests in order on a background thread; each callback is then delivered on the
     * main thread.
     */
    public static void executeBatchAsync(final Request... requests) {
        // In the SDK executeBatchAsync returns a RequestAsyncTask. This stub returns nothing, so a
        // caller cannot wait on or cancel the batch.
        final Handler main = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (final Request request : requests) {
                    GraphUser user = null;
                    Exception error = null;
                    try {
                        user = request.fetchMe();
                    } catch (Exception e) {
                        error = e;
                    }
                    final GraphUser result = user;
                    final Response response = new Response(request, error);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (request.callback != null) {
                                request.callback.onCompleted(result, response);
                            }
                        }
                    });
                }
            }
        }, "facebook-request");
        thread.setDaemon(true);
        thread.start();
    }

    private GraphUser fetchMe() throws Exception {
        if (session == null || !session.isOpened()) {
            throw new IllegalStateException("Session is not open");
        }
        Accounts.Account account = Accounts.byToken(session.getAccessToken());
        if (account == null) {
            throw new IllegalStateException("Invalid OAuth access token");
        }
        return new User(account.id, account.name, account.firstName, account.lastName);
    }

    @Override
    public String toString() {
        return "Request{graphPath=me}";
    }

    private static final class User implements GraphUser {
        private final String id, name, firstName, lastName;

        User(String id, String name, String firstName, String lastName) {
            this.id = id;
            this.name = name;
            this.firstName = firstName;
            this.lastName = lastName;
        }

        @Override public String getId() { return id; }
        @Override public String getName() { return name; }
        @Override public String getFirstName() { return firstName; }
        @Override public String getLastName() { return lastName; }

        @Override
        public String toString() {
            return "GraphUser{id=" + id + ", name=" + name + "}";
        }
    }
}
