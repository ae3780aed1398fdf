/*
 * Receives the outcome of a web call: failure text or success payload.
 */
package io.crossroad.app.dao;

public interface WebCallback {

    void onFail(String message);
    void onSuccess(Object data);
}
