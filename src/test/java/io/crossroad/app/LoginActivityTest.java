/*
 * Launches the login screen and checks that its sign-in control is a LoginButton that is visible
 * and has a non-empty label.
 */
package io.crossroad.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.facebook.widget.LoginButton;

import io.crossroad.app.activities.LoginActivity;

import org.junit.Test;

public class LoginActivityTest extends AppTest
{
	@Test
	public void launcherShowsTheSignInButton()
	{
		LoginActivity activity = launch();
		View button = activity.findViewById(R.id.fb_login_btn);
		assertTrue(button instanceof LoginButton);
		assertEquals(View.VISIBLE, button.getVisibility());
		assertTrue(((LoginButton) button).getText().length() > 0);
	}
}
