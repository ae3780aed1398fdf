package io.crossroad.app.utils.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import io.crossroad.app.utils.Logger;

import java.io.File;

/**
 * Hands content over to other apps: sharing, mail, SMS and social network pages.
 */
public class IntentHelper {

    /**
     * Offers the image file at path to the apps that accept a shared image.
     */
    public static void shareImage(Activity activity, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Opens a mail to the given address (none when to is null or empty) with subject and text.
     */
    public static void writeMail(Activity activity, String to, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (to != null ? to : "")));
        if (to != null && !"".equals(to)) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Opens an SMS to the given number (none when empty) with the text as body.
     */
    public static void sendSMS(Activity activity, String number, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (number != null ? number : "")));
        intent.putExtra("sms_body", text);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.e("No app to send an SMS");
        }
    }

    /**
     * Opens the page in its app through appUriRes, or in the browser through webUrlRes when no app
     * takes the app uri.
     */
    public static void openSocialLink(Activity activity, int appUriRes, int webUrlRes) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(appUriRes)));
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            try {
                activity.startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                Logger.l("No app for " + activity.getString(appUriRes));
            }
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(webUrlRes))));
    }
}
