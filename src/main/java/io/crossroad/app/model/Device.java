/*
 * Plain data holder that describes a device: identifier, name, OS name and version, model,
 * language, timezone and push token. Each field has a getter and a setter and nothing else;
 * toString prints the fields one per line.
 */
package io.crossroad.app.model;

public class Device {
    private String identifier;
    private String device_name;
    private String os_name;
    private String os_version;
    private String device_model;
    private String device_langage;
    private String device_timezone;
    /**
     * Its setter is named setApnsToken, while its getter is getApns_token.
     */
    private String apns_token;

    public String getIdentifier() {
        return this.identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getDevice_name() {
        return this.device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public String getOs_name() {
        return this.os_name;
    }

    public void setOs_name(String os_name) {
        this.os_name = os_name;
    }

    public String getOs_version() {
        return this.os_version;
    }

    public void setOs_version(String os_version) {
        this.os_version = os_version;
    }

    public String getDevice_model() {
        return this.device_model;
    }

    public void setDevice_model(String device_model) {
        this.device_model = device_model;
    }

    public String getDevice_langage() {
        return this.device_langage;
    }

    public void setDevice_langage(String device_langage) {
        this.device_langage = device_langage;
    }

    public String getDevice_timezone() {
        return this.device_timezone;
    }

    public void setDevice_timezone(String device_timezone) {
        this.device_timezone = device_timezone;
    }

    public String getApns_token() {
        return this.apns_token;
    }

    public void setApnsToken(String apns_token) {
        this.apns_token = apns_token;
    }

    /**
     * Get a string describing the device
     * @return string describing the device.
     */
    @Override
    public String toString() {
        // Prints eight lines in field order, each ending with "\n"; a null field prints as "null".
        return identifier + "\n" +
                device_name + "\n" +
                os_name + "\n" +
                os_version + "\n" +
                device_model + "\n" +
                device_langage + "\n" +
                device_timezone + "\n" +
                apns_token + "\n";
    }


}
