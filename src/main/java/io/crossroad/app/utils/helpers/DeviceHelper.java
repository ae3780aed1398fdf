/*
 * Gathers details of the running device and posts them, with the push registration token, to the
 * service's device endpoint. sendDeviceInfo does the work on a new thread. It asks GCMHelper for
 * the token, fills a Device through getDeviceInfo and the small Build, Locale and TimeZone
 * getters, then posts it with the stored auth token. Failures are printed and not passed on, so
 * the caller learns nothing of the outcome.
 */
package io.crossroad.app.utils.helpers;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import io.crossroad.app.dao.NetworkHelper;
import io.crossroad.app.dao.WebResponse;
import io.crossroad.app.managers.StorageManager;
import io.crossroad.app.model.Device;
import io.crossroad.app.utils.Logger;

import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;

public class DeviceHelper {


    public void sendDeviceInfo(final Context context) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                GCMHelper gcm = new GCMHelper();
                // Holds the empty string when registration fails, and that value is still sent as
                // the token.
                String apnsToken = gcm.gcm(context);

                Device dev = getDeviceInfo(context);
                dev.setApnsToken(apnsToken);
                String token = StorageManager.getInstance().getAuthToken(context);
                try {
                    NetworkHelper nh = new NetworkHelper();
                    WebResponse r = nh.executeWebPost("https://api.service.example/me/device", dev, Device.class, token);
                    // Only logs the response body; nothing from it is stored.
                    Logger.e("Response "+r.getData());
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    private Device getDeviceInfo(Context context) {
        Device dev = new Device();
        dev.setDevice_langage(getLang());
        dev.setDevice_model(getModel());
        dev.setDevice_name(getDeviceName());
        dev.setDevice_timezone(getTimezone());
        dev.setIdentifier(getAndroidId(context));
        dev.setOs_name(getOsName());
        dev.setOs_version(getOsVersion());
        return dev;
    }

    private String getAndroidId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String tmDevice, tmSerial, androidId;
        // Concatenating with "" turns a null result into the text "null", so the hashCode calls
        // below never meet a null.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // The ANDROID_ID hash fills the high 64 bits. The device id hash, shifted left 32 and
        // combined with the SIM serial hash, fills the low 64 bits, so the same three values give
        // the same identifier on every call.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        return deviceUuid.toString();
    }

    private String getDeviceName() {
        return Build.DEVICE;
    }

    private String getOsName() {
        return "android";
    }

    private String getOsVersion() {
        // Holds the API level as text, for example "21", not the release name.
        return "" + Build.VERSION.SDK_INT;
    }

    private String getModel() {
        return Build.MODEL;
    }

    private String getLang() {
        return Locale.getDefault().toString();
    }

    private String getTimezone() {
        TimeZone tz = TimeZone.getDefault();
        return tz.getID();
    }


}
