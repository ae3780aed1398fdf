/*
 * Sends HTTP calls to a JSON API and turns each reply into a WebResponse. GET and DELETE go
 * through HttpURLConnection, while the POST, PUT and PATCH variants build a fresh
 * DefaultHttpClient per call with a JSON, form or multipart body. Each method adds an
 * X-Authorization header only when the token is not the empty string, reads the whole reply body
 * as text and hands it to parse, which expects a JSON object carrying code, error, message and
 * data. Exceptions caught here are passed on to the caller unchanged.
 */
package io.crossroad.app.dao;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.crossroad.app.model.local.Upload;
import io.crossroad.app.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkHelper {

    /**
     * GET: getInputStream throws for error statuses, a 404 as FileNotFoundException, so parse only
     * sees bodies of successful responses.
     */
    public WebResponse executeWebRequest(String uri, String token) throws JSONException, FileNotFoundException, IOException {
        try {
            Logger.l("GET " + uri);
            URL url = new URL(uri);
            HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
            if (!"".equals(token)) {
                httpCon.addRequestProperty("X-Authorization", token);
            }
            httpCon.connect();

            return parse(IOUtils.toString(httpCon.getInputStream()));

        } catch (JSONException e) {
            throw e;
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        }
    }

    public WebResponse executeDeleteWebRequest(String uri, String token) throws JSONException, IOException {
        try {
            Logger.l("DELETE " + uri);
            URL url = new URL(uri);
            HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
            if (!"".equals(token)) {
                httpCon.addRequestProperty("X-Authorization", token);
            }
            // The method has to be set before connect, since it cannot be changed once the
            // connection is open.
            httpCon.setRequestMethod("DELETE");
            httpCon.connect();

            return parse(IOUtils.toString(httpCon.getInputStream()));

        } catch (JSONException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Delegates to the array-wrapped post with an empty token, so no X-Authorization header is
     * sent.
     */
    public WebResponse executeWebPost(String uri, Object data, Type type) throws JSONException, IOException {
        return executeWebPostArray(uri, data, type, "");
    }

    public WebResponse executeWebPostArray(String uri, Object data, Type type, String token) throws JSONException, IOException {
        try {
            Logger.l("POST " + uri);
            // Wraps the Gson output in brackets: an object serialized as {"id":1} is sent as
            // [{"id":1}], and a list would become an array nested inside an array.
            String jsonParam = "[" + new Gson().toJson(data, type) + "]";
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpPost httpost = new HttpPost(uri);
            // The body is encoded as UTF-8 explicitly, as in the string-body calls below.
            StringEntity entity = new StringEntity(jsonParam, "UTF-8");
            httpost.setEntity(entity);
            if (!"".equals(token)) {
                httpost.setHeader("X-Authorization", token);
            }
            httpost.setHeader("Accept", "application/json");
            httpost.setHeader("Content-type", "application/json");
            // Unlike the GET path, the body is read and parsed whatever the HTTP status, so an
            // error reply still becomes a WebResponse when it holds the expected JSON.
            HttpResponse response = httpclient.execute(httpost);
            String json = EntityUtils.toString(response.getEntity());
            return parse(json);

        } catch (JsonSyntaxException e ) {
            throw e;
        } catch (IOException e) {
            throw e;
        }

    }

    public WebResponse executeWebPost(String uri, Object data, Type type, String token) throws JSONException, IOException {
        try {
            Logger.e("POST " + uri);
            // A null data posts an empty body; Gson is only called when there is something to
            // serialize, and the result is sent without the bracket wrapping.
            String s = "";
            if (data != null) {
                s = new Gson().toJson(data, type);
            }
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpPost httpost = new HttpPost(uri);
            StringEntity entity = new StringEntity(s, "UTF-8");
            httpost.setEntity(entity);
            if (!"".equals(token)) {
                httpost.setHeader("X-Authorization", token);
            }
            httpost.setHeader("Accept", "application/json");
            httpost.setHeader("Content-type", "application/json");
            HttpResponse response = httpclient.execute(httpost);
            String json = EntityUtils.toString(response.getEntity());
            return parse(json);
        } catch (JsonSyntaxException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Sends jsonParam as is, with no serialization, so the caller must pass ready-made JSON text.
     */
    public WebResponse executeWebPut(String uri, String jsonParam, String token) throws JSONException, IOException {
        try {
            Logger.l("PUT " + uri);
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpPut httpost = new HttpPut(uri);
            StringEntity entity = new StringEntity(jsonParam, "UTF-8");
            httpost.setEntity(entity);
            if (!"".equals(token)) {
                httpost.setHeader("X-Authorization", token);
            }
            httpost.setHeader("Accept", "application/json");
            httpost.setHeader("Content-type", "application/json");
            HttpResponse response = httpclient.execute(httpost);
            String json = EntityUtils.toString(response.getEntity());
            return parse(json);
        } catch (JsonSyntaxException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Same body and headers as executeWebPut, but sent with the PATCH method.
     */
    public WebResponse executeWebPatch(String uri, String jsonParam, String token) throws JSONException, IOException {
        try {
            Logger.l("PUT " + uri);
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpPatch httpatch = new HttpPatch(uri);
            StringEntity entity = new StringEntity(jsonParam, "UTF-8");
            httpatch.setEntity(entity);
            if (!"".equals(token)) {
                httpatch.setHeader("X-Authorization", token);
            }
            httpatch.setHeader("Accept", "application/json");
            httpatch.setHeader("Content-type", "application/json");
            HttpResponse response = httpclient.execute(httpatch);
            String json = EntityUtils.toString(response.getEntity());
            return parse(json);
        } catch (JsonSyntaxException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        }
    }

    public WebResponse executeWebPost(String uri, String jsonParam, String token) throws JSONException, IOException {
        try {
            Logger.l("POST " + uri);
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpPost httpost = new HttpPost(uri);
            StringEntity entity = new StringEntity(jsonParam, "UTF-8");
            httpost.setEntity(entity);
            if (!"".equals(token)) {
                httpost.setHeader("X-Authorization", token);
            }
            httpost.setHeader("Accept", "application/json");
            httpost.setHeader("Content-type", "application/json");
            HttpResponse response = httpclient.execute(httpost);
            String json = EntityUtils.toString(response.getEntity());
            return parse(json);
        } catch (JsonSyntaxException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        }

    }

    /**
     * Sends the pairs as a url-encoded form; no Accept or Content-type header is set here, so the
     * content type comes from the form entity.
     */
    public WebResponse executeWebPost(String uri, List<NameValuePair> params, String token) throws JSONException, IOException {
        try {
            Logger.l("POST " + uri);
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpPost httpost = new HttpPost(uri);
            UrlEncodedFormEntity entity;
            entity = new UrlEncodedFormEntity(params);
            httpost.setEntity(entity);
            if (!"".equals(token)) {
                httpost.setHeader("X-Authorization", token);
            }
            HttpResponse response = httpclient.execute(httpost);
            String json = EntityUtils.toString(response.getEntity());
            return parse(json);
        } catch (JsonSyntaxException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        }

    }

    /**
     * Posts one upload as multipart form data to uri with the upload id appended directly, so uri
     * must already end with whatever separates it from the id.
     */
    public WebResponse executeWebPost(String uri, Upload upload, String token) throws JSONException, IOException {
        try {
            Logger.l("POST " + uri + upload.getId());
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpPost httpost = new HttpPost(uri + upload.getId());


            MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
            // The number field is always sent as 0; size and checksum are turned into text by
            // string concatenation.
            entityBuilder.addTextBody("number", "0");
            entityBuilder.addTextBody("size", "" + upload.getSize());
            entityBuilder.addTextBody("checksum", "" + upload.getChecksum());

            File file = new File(upload.getFilename());
            // When the file does not exist the request still goes out, carrying only the three
            // text fields.
            if (file != null && file.exists()) {
                entityBuilder.addBinaryBody("file", file);
            }

            HttpEntity entity = entityBuilder.build();

            httpost.setEntity(entity);
            if (!"".equals(token)) {
                httpost.setHeader("X-Authorization", token);
            }
            HttpResponse response = httpclient.execute(httpost);
            String json = EntityUtils.toString(response.getEntity());
            return parse(json);
        } catch (JsonSyntaxException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Reads the four fields with getString, which throws JSONException when any key is absent or
     * the body is not a JSON object; each value is kept as a string.
     */
    private WebResponse parse(String json) throws JSONException {
        WebResponse wResponse = new WebResponse();
        JSONObject obj = new JSONObject(json);
        wResponse.setCode(obj.getString("code"));
        wResponse.setError(obj.getString("error"));
        wResponse.setMessage(obj.getString("message"));
        wResponse.setData(obj.getString("data"));
        return wResponse;
    }
}
