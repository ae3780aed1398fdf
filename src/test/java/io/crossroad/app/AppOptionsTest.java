/*
 * Drives the home screen's settings dialog as a signed-in user. It checks the version label, the
 * FAQ dialog, the Facebook and Twitter links, the contact mail and disconnect. openSettings goes
 * through launch() and MainActivity, so the dialog is the one the home screen opens. click returns
 * the next activity started from the home screen.
 */
package io.crossroad.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.facebook.Session;

import io.crossroad.app.activities.FaqDialog;
import io.crossroad.app.activities.LoginActivity;
import io.crossroad.app.activities.MainActivity;
import io.crossroad.app.managers.StorageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The home screen's settings button (OptionsDialog, FaqDialog). */
public class AppOptionsTest extends AppTest
{
	private Activity _home;

	/** Opens the home screen as the launcher does for a signed-in user, then its settings. */
	private Dialog openSettings() throws Exception
	{
		signIn(ALICE);
		// For a signed-in user the launcher starts MainActivity; that intent is then used to build
		// the home screen here.
		Intent main = shadowOf(launch()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		_home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		_home.findViewById(R.id.settings_btn).performClick();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Reads only intents started from _home, so a button that starts nothing yields null.
	 */
	private Intent click(Dialog options, int button)
	{
		options.findViewById(button).performClick();
		return shadowOf(_home).getNextStartedActivity();
	}

	@Test
	public void settingsShowVersionFaqLinksContactAndDisconnect() throws Exception
	{
		Dialog options = openSettings();
		assertTrue(options.isShowing());
		assertEquals(_app.getPackageManager().getPackageInfo(_app.getPackageName(), 0).versionName,
				((TextView) options.findViewById(R.id.version)).getText().toString());

		options.findViewById(R.id.faq_btn).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof FaqDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		Intent fb = click(options, R.id.fb_btn);
		assertEquals(Intent.ACTION_VIEW, fb.getAction());
		assertEquals(_app.getString(R.string.share_fb_alternate), fb.getDataString());
		Intent tw = click(options, R.id.twitter_btn);
		assertEquals(Intent.ACTION_VIEW, tw.getAction());
		assertEquals(_app.getString(R.string.share_twitter_alternate), tw.getDataString());

		// The mail intent is wrapped in a chooser, so the mail itself is read from the chooser's
		// EXTRA_INTENT.
		Intent mail = click(options, R.id.mail_btn).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals(Uri.parse("mailto:" + _app.getString(R.string.share_contact)), mail.getData());

		// An open Facebook session is made active so the test can check that disconnect closes it
		// and clears its token.
		Session session = new Session(_app);
		Session.setActiveSession(session);
		session.openForRead(null, null);
		Intent login = click(options, R.id.disconnect_btn);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Disconnect finishes the home screen, dismisses the dialog, logs the user out locally and
		// opens LoginActivity.
		assertTrue(_home.isFinishing());
		assertFalse(options.isShowing());
		assertFalse(StorageManager.getInstance().isUserLogged(_app));
		assertTrue(session.isClosed());
		assertEquals(null, session.getAccessToken());
	}
}
