/*
 * Full-screen dialog with no title bar that shows the app's installed version name and routes five
 * buttons to one click handler. onClick picks the action by view id. The FAQ button opens a second
 * dialog on top. The disconnect button tells the caller's listener and then closes. The mail and
 * two social buttons pass the host Activity, kept from the constructor, to IntentHelper.
 */
package io.crossroad.app.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import io.crossroad.app.R;
import io.crossroad.app.utils.helpers.IntentHelper;

public class OptionsDialog extends Dialog implements View.OnClickListener {

    private Activity _activity;
    private OnDisconnectListener _listener;

    public OptionsDialog(Activity context, OnDisconnectListener listener) {
        super(context, R.style.AppTheme);
        // Android requires window features to be requested before any content is set, so this call
        // has to stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.options);
        _activity = context;
        _listener = listener;

        ((TextView) findViewById(R.id.version)).setText(getVersion(context));

        findViewById(R.id.faq_btn).setOnClickListener(this);
        findViewById(R.id.fb_btn).setOnClickListener(this);
        findViewById(R.id.twitter_btn).setOnClickListener(this);
        findViewById(R.id.mail_btn).setOnClickListener(this);
        findViewById(R.id.disconnect_btn).setOnClickListener(this);
    }

    /**
     * Reads versionName for this app's own package. If the package lookup throws
     * NameNotFoundException, the stack trace is printed and the literal default is returned
     * instead.
     */
    private String getVersion(Context ctx) {
        String version = "1.0.1";
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.faq_btn) {
            new FaqDialog(getContext()).show();
        } else if (v.getId() == R.id.disconnect_btn) {
            // The listener may be null; the dialog is dismissed either way, and only after the
            // callback has run.
            if (_listener != null)
                _listener.onDisconnect();

            dismiss();
        } else if (v.getId() == R.id.mail_btn) {
            // The address comes from a string resource; the two other arguments are passed as
            // empty strings.
            IntentHelper.writeMail(_activity,
                    getContext().getString(R.string.share_contact),
                    "",
                    "");
        } else if (v.getId() == R.id.fb_btn) {
            IntentHelper.openSocialLink(_activity, R.string.share_fb, R.string.share_fb_alternate);
        } else if (v.getId() == R.id.twitter_btn) {
            IntentHelper.openSocialLink(_activity, R.string.share_twitter, R.string.share_twitter_alternate);
        }
    }

    /**
     * Called only from the disconnect button, just before the dialog dismisses itself.
     */
    public interface OnDisconnectListener {
        public void onDisconnect();
    }
}
