/*
 * Runs one authenticated web call off the main thread and reports the outcome to a WebCallback on
 * the main thread. Callers set the callback and optional post data through the chained setters
 * before execute. doInBackground reads the auth token, then sends a GET when no post data is set,
 * or an array-wrapped POST otherwise. It keeps either the parsed response or the exception message
 * for onPostExecute.
 */
package io.crossroad.app.dao;

import android.content.Context;
import android.os.AsyncTask;

import io.crossroad.app.managers.StorageManager;
import io.crossroad.app.utils.Logger;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.MalformedURLException;

import org.json.JSONException;

public class WebRequest extends AsyncTask<Void, Integer, Void> {

    private Context _context;
    private String _url;
    private WebResponse _response;
    private String _defaultError;
    private WebCallback _callback;
    private Object _postData;
    private Type _postDataType;

    public WebRequest(Context context, String url) {
        this._context = context;
        this._url = url;
    }

    public WebRequest setCallback(WebCallback callback) {
        this._callback = callback;
        return this;
    }

    /**
     * Non-null data switches the request from GET to POST; the type tells Gson how to serialize
     * it.
     */
    public WebRequest setPostData(Object data, Type dataType) {
        this._postData = data;
        this._postDataType = dataType;
        return this;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            String token = StorageManager.getInstance().getAuthToken(_context);
            NetworkHelper netHelp = new NetworkHelper();
            if (_postData == null) {
                _response = netHelp.executeWebRequest(_url, token);
            } else {
                _response = netHelp.executeWebPostArray(_url, _postData, _postDataType, token);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            _defaultError = e.getMessage();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            _defaultError = e.getMessage();
        } catch (IOException e) {
            e.printStackTrace();
            _defaultError = e.getMessage();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // With no callback the result is dropped. A parsed reply that is not a success logs its
        // error field and fails with its message field; no reply at all fails with the stored
        // exception message.
        if (_callback != null) {
            if (_response != null && _response.isMessageSuccess()) {
                _callback.onSuccess(_response.getData());
            } else if (_response != null ) {
                Logger.e(_response.getError());
                _callback.onFail(_response.getMessage());
            } else {
                _callback.onFail(_defaultError);
            }
        }
    }

}
