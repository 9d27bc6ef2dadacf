/*
 * Tests the Facebook button on the login screen, where the facebook.account system property holds
 * the comma-separated account the Facebook sign-in yields. A new account lands on the name screen
 * as a Follower, with the name field already filled in. With no account set, or with no network,
 * the login form stays on top with no progress shown. A known e-mail then reaches home as its
 * existing account.
 */
package com.pritator.account;

import static com.pritator.account.Screens.assertSnackbar;
import static com.pritator.account.Screens.openLogin;
import static com.pritator.account.Screens.progressShowing;
import static com.pritator.account.Screens.waitForTop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import com.pritator.AppTest;
import com.pritator.R;
import com.pritator.activity.HomeActivity;
import com.pritator.activity.LoginActivity;
import com.pritator.fragment.LoginFragment;
import com.pritator.fragment.WhatYourNameFragment;
import com.pritator.settings.ProfileSettingsTest;
import com.pritator.util.Preference;
import org.junit.After;
import org.junit.Test;

public class FacebookLoginTest extends AppTest {

    /**
     * Runs after every test so that the next test's Facebook tap starts with no account set, which
     * the second test relies on for its first tap.
     */
    @After
    public void noAccount() {
        System.clearProperty("facebook.account");
    }

    @Test
    public void newFacebookUserIsAFollowerAskedForTheirNameWithTheFacebookNameFilledIn() {
        // The last two comma-separated fields, joined by one space, are what the full-name field
        // must show on the name screen.
        System.setProperty("facebook.account", "7001,fern@example.com,Fern,Gray");
        LoginActivity login = openLogin();
        tap(login.findViewById(R.id.btnFaceBook));
        waitForTop(login, WhatYourNameFragment.class);
        assertEquals("Fern Gray", ((EditText) login.findViewById(R.id.etFullName)).getText().toString());
        // The session is read only after the name screen is on top, so the user type and the
        // Facebook flag have been stored by then.
        Preference session = Preference.Companion.getInstance();
        assertEquals("Follower", session.getUserType());
        assertTrue(session.isFacebookLogin());
        assertFalse(progressShowing());
    }

    @Test
    public void aCancelOrNoNetworkLeavesTheLoginScreenAndAKnownEmailFindsItsAccount() {
        LoginActivity login = openLogin();
        tap(login.findViewById(R.id.btnFaceBook));
        // No account is set, so the tap is expected to change nothing; the condition is already
        // true, so the wait ends at its first check, and the checks below confirm the form, the
        // progress and the token are untouched.
        waitFor(() -> true);
        assertTrue(top(login) instanceof LoginFragment);
        assertFalse(progressShowing());
        assertFalse(Preference.Companion.getInstance().has("ACCESS_TOKEN"));

        System.setProperty("facebook.account", "7002,sam@example.com,Sam,Reed");
        // The current network info is kept here so it can be put back after the offline attempt.
        ConnectivityManager network = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With a null active network the app sees no connection, and the tap must end in the
        // generic error snackbar with progress hidden.
        shadowOf(network).setActiveNetworkInfo(null);
        tap(login.findViewById(R.id.btnFaceBook));
        assertSnackbar(login, login.getString(R.string.alert_some_error));
        assertFalse(progressShowing());

        shadowOf(network).setActiveNetworkInfo(online);
        tap(login.findViewById(R.id.btnFaceBook));
        // With the network back, the same account signs in; the stored ACCESS_TOKEN marks that the
        // login has finished.
        waitFor(() -> Preference.Companion.getInstance().has("ACCESS_TOKEN"));
        // The e-mail in the property belongs to an existing account with user id 4, so the
        // Facebook login reuses that account instead of creating one.
        assertEquals(4, (int) Preference.Companion.getInstance().get("USER_ID", 0));
        assertEquals(HomeActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // A Facebook login has no password to change.
        assertEquals(View.GONE, ProfileSettingsTest.openProfileSettings().findViewById(R.id.rlChangePassword).getVisibility());
    }
}
