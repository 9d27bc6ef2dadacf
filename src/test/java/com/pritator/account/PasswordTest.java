/*
 * Tests forgotten and changed passwords through the login host. A reset request from the forgot
 * form makes the account's next sign-in open the change-password screen instead of home. The
 * change form checks its fields in a fixed order before the server checks the current password. A
 * successful change returns to login, where the new password reaches home. A refusal that arrives
 * after its screen was popped must leave the screen beneath on top.
 */
package com.pritator.account;

import static com.pritator.account.Screens.assertSnackbar;
import static com.pritator.account.Screens.closeBeforeTheAnswer;
import static com.pritator.account.Screens.confirmDialog;
import static com.pritator.account.Screens.drainStartedActivities;
import static com.pritator.account.Screens.openLogin;
import static com.pritator.account.Screens.progressShowing;
import static com.pritator.account.Screens.type;
import static com.pritator.account.Screens.waitForTop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pritator.AppTest;
import com.pritator.R;
import com.pritator.activity.HomeActivity;
import com.pritator.activity.LoginActivity;
import com.pritator.fragment.ChangePasswordFragment;
import com.pritator.fragment.ForgotPasswordFragment;
import com.pritator.fragment.LoginFragment;
import com.pritator.util.Preference;
import com.pritator.webservice.WSUtils;
import java.io.IOException;
import org.junit.Test;

public class PasswordTest extends AppTest {

    @Test
    public void forgotPasswordShowsTheServersMessageAndTheNextLoginAsksForANewPassword() {
        LoginActivity login = openForgotPassword();
        type(login, R.id.etEmail, "leo@example.com");
        tap(login.findViewById(R.id.btnSubmit));
        // The server's reset message comes in a dialog, and confirming that dialog returns to the
        // login form.
        confirmDialog("We have e-mailed you the instructions to reset your password.");
        waitForTop(login, LoginFragment.class);

        type(login, R.id.etEmailLogin, "leo@example.com");
        type(login, R.id.etPasswordLogin, "member123");
        tap(login.findViewById(R.id.btnSignIn));
        // After a reset request, signing in with the old password still works but leads to the
        // change screen.
        waitForTop(login, ChangePasswordFragment.class);
    }

    @Test
    public void forgotPasswordChecksTheEmailAndShowsTheServersRefusal() {
        LoginActivity login = openForgotPassword();
        // Each row is an e-mail and its expected snackbar: an empty e-mail, then one with no dot
        // in its domain, then an address the server does not know.
        String[][] steps = {
                {"", login.getString(R.string.alert_enter_email_address)},
                {"leo@example", login.getString(R.string.alert_enter_valid_email_address)},
                {"nobody@example.com", "We can't find a user with that e-mail address."},
        };
        for (String[] step : steps) {
            type(login, R.id.etEmail, step[0]);
            tap(login.findViewById(R.id.btnSubmit));
            assertSnackbar(login, step[1]);
        }
        assertFalse(progressShowing());
    }

    @Test
    public void changePasswordChecksTheFieldsAndTheServerChecksTheCurrentOne() throws IOException {
        // The reset request goes straight through the web-service client, which puts the account
        // into the must-change state without using the screen.
        WSUtils.INSTANCE.getClient().forgotpassword("leo@example.com").execute();
        LoginActivity login = signIn("leo@example.com", "member123");
        waitForTop(login, ChangePasswordFragment.class);
        // Each row is the current, new and confirm passwords followed by either a string resource
        // id or the server's literal text. The last row passes every check on the device, so only
        // the server can refuse it.
        Object[][] steps = {
                {"", "", "", R.string.alert_enter_current_password},
                {"member123", "", "", R.string.alert_enter_new_password},
                {"member123", "short", "", R.string.password_validation_message},
                {"member123", "fresh1234", "", R.string.alert_enter_confirm_passwrod},
                {"member123", "fresh1234", "fresh1235", R.string.alert_password_and_confirm_password_must_be_same},
                {"wrong1234", "fresh1234", "fresh1234", "The current password is incorrect."},
        };
        for (Object[] step : steps) {
            fill(login, (String) step[0], (String) step[1], (String) step[2]);
            tap(login.findViewById(R.id.btnChangePassword));
            // Integer expectations are resolved through getString, and strings are compared as
            // they are.
            assertSnackbar(login, step[3] instanceof Integer ? login.getString((Integer) step[3]) : (String) step[3]);
        }
        // This time the current password is right and the confirmation matches, so the server
        // accepts the change and its dialog leads back to login.
        fill(login, "member123", "fresh1234", "fresh1234");
        tap(login.findViewById(R.id.btnChangePassword));
        confirmDialog("Your password has been changed.");
        waitForTop(login, LoginFragment.class);
        assertFalse(progressShowing());

        // The queue of started activities is emptied so that the nextStartedActivity below returns
        // the one this sign-in starts.
        drainStartedActivities();
        // The old session is dropped so that signIn starts without a token.
        Preference.Companion.getInstance().clearAllData();
        signIn("leo@example.com", "fresh1234");
        // The new password reaches home directly, which shows that the change also cleared the
        // must-change state.
        assertEquals(HomeActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusalThatComesAfterAPasswordScreenClosedIsDropped() throws IOException {
        LoginActivity login = openForgotPassword();
        type(login, R.id.etEmail, "nobody@example.com");
        tap(login.findViewById(R.id.btnSubmit));
        // The unknown address will be refused, and popping the forgot form first means that
        // refusal arrives with the login form on top.
        closeBeforeTheAnswer(login);

        WSUtils.INSTANCE.getClient().forgotpassword("leo@example.com").execute();
        LoginActivity forced = signIn("leo@example.com", "member123");
        waitForTop(forced, ChangePasswordFragment.class);
        fill(forced, "wrong1234", "fresh1234", "fresh1234");
        tap(forced.findViewById(R.id.btnChangePassword));
        // The change screen is popped while the wrong current password is still being refused.
        closeBeforeTheAnswer(forced);
        // The late refusal must leave the login form that was beneath the change screen on top.
        assertTrue(top(forced) instanceof LoginFragment);
    }

    /**
     * Returns only once the forgot form is on top, so that its e-mail field and submit button can
     * be found.
     */
    private static LoginActivity openForgotPassword() {
        LoginActivity login = openLogin();
        tap(login.findViewById(R.id.tvForgotPassword));
        waitForTop(login, ForgotPasswordFragment.class);
        return login;
    }

    /**
     * All three fields are typed on every call, empty ones included, so each step replaces
     * whatever the last one left.
     */
    private static void fill(LoginActivity login, String current, String password, String confirmation) {
        type(login, R.id.etCurrentPassword, current);
        type(login, R.id.etNewPassword, password);
        type(login, R.id.etConfirmPassword, confirmation);
    }
}
