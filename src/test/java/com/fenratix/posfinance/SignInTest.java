/*
 * Robolectric tests of signing in. With the right password, the test checks that the login
 * preferences hold a token, the nickname and the licence, and that the dashboard shows the
 * nickname. With a wrong password, it checks that the message is shown as a toast and that the
 * login screen stays open.
 */
package com.fenratix.posfinance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends PosAppTestBase {

    @Test
    public void rightPasswordSavesTheSessionAndOpensTheDashboard() throws Exception {
        MainActivity main = signIn();
        SharedPreferences pref = main.getSharedPreferences(Config.SHARE_PREF_LOGIN, Context.MODE_PRIVATE);
        // The token is only checked to be non-empty, because the test has no fixed value to
        // compare it with.
        assertFalse(pref.getString(Config.SHARE_PREF_TOKEN, "").isEmpty());
        assertEquals("Lan Salon", pref.getString(Config.SHARE_PREF_NICKNAME, ""));
        assertEquals("LIC-TEST", pref.getString(Config.SHARE_PREF_LICENSE, ""));
        assertEquals("Lan Salon", ((TextView) main.findViewById(R.id.txtUserName)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStays() throws Exception {
        LoginActivity login = submitLogin(Robolectric.buildActivity(LoginActivity.class).setup().get(), "wrong");
        // The toast is awaited rather than read at once, because it appears only after the login
        // answer arrives.
        waitFor("the answer", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        // Staying is checked two ways: the activity is not finishing, and it started no other
        // activity.
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
