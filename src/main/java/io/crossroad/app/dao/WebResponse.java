package io.crossroad.app.dao;

/**
 * The server's reply envelope: code ("200" on success), error, message ("success" on success) and
 * data, the JSON text of the payload.
 */
public class WebResponse {

    private static final String CODE_OK = "200";
    private static final String MESSAGE_SUCCESS = "success";

    private String code;
    private String error;
    private String message;
    private String data;

    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }

    public String getError() { return error; }
    public void setError(String error) { this.error = error; }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    public String getData() { return data; }
    public void setData(String data) { this.data = data; }

    public boolean isCodeOk() {
        return CODE_OK.equals(code);
    }

    public boolean isMessageSuccess() {
        return MESSAGE_SUCCESS.equals(message);
    }
}
