/*
 * Tests the sign-up form opened from the login host. A valid registration shows the server's
 * message and returns to login with the follower option checked. The new account can then sign in
 * and is a Follower. Bad input is checked one field at a time in a fixed order, and after that the
 * server refuses an e-mail already in use. Answers that arrive after the form was popped leave the
 * login form on top.
 */
package com.pritator.account;

import static com.pritator.account.Screens.assertSnackbar;
import static com.pritator.account.Screens.closeBeforeTheAnswer;
import static com.pritator.account.Screens.confirmDialog;
import static com.pritator.account.Screens.openLogin;
import static com.pritator.account.Screens.progressShowing;
import static com.pritator.account.Screens.type;
import static com.pritator.account.Screens.waitForTop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;
import com.pritator.AppTest;
import com.pritator.R;
import com.pritator.activity.LoginActivity;
import com.pritator.fragment.LoginFragment;
import com.pritator.fragment.SignUpFragment;
import com.pritator.util.Preference;
import org.junit.Test;

public class SignUpTest extends AppTest {

    @Test
    public void signUpShowsTheServersMessageAndReturnsToLoginWithFollowerChosen() {
        LoginActivity login = openSignUp();
        fill(login, "Nina Park", "nina@example.com", "secret123", "secret123");
        tap(login.findViewById(R.id.btnSignUp));
        // The server's success message arrives in a dialog that must be confirmed before the login
        // form comes back.
        confirmDialog("You have registered successfully. Please log in.");
        assertFalse(progressShowing());
        waitForTop(login, LoginFragment.class);
        assertTrue(((RadioButton) login.findViewById(R.id.rbFollower)).isChecked());

        // The stored session is cleared so that signIn starts fresh and the user type read next
        // comes from this login.
        Preference.Companion.getInstance().clearAllData();
        signIn("nina@example.com", "secret123");
        assertEquals("Follower", Preference.Companion.getInstance().getUserType());
    }

    @Test
    public void signUpChecksTheFieldsInOrderAndTheServerRefusesAUsedEmail() {
        LoginActivity login = openSignUp();
        // Each row is a name, an e-mail, a password, a confirmation and an expected message. Each
        // row fills in one more field than the row before, so it fails at the next check in order.
        // The last row passes every check on the device but uses an e-mail the server already
        // holds.
        Object[][] steps = {
                {"", "", "", "", R.string.alert_enter_full_name},
                {"Nina", "", "", "", R.string.alert_enter_email_address},
                {"Nina", "nina@example", "", "", R.string.alert_enter_valid_email_address},
                {"Nina", "nina@example.com", "", "", R.string.alert_enter_password},
                {"Nina", "nina@example.com", "short", "", R.string.password_validation_message},
                {"Nina", "nina@example.com", "secret123", "", R.string.alert_enter_confirm_passwrod},
                {"Nina", "nina@example.com", "secret123", "secret124", R.string.alert_password_and_confirm_password_must_be_same},
                {"Nina", "ava@example.com", "secret123", "secret123", "The e-mail has already been taken."},
        };
        for (Object[] step : steps) {
            fill(login, (String) step[0], (String) step[1], (String) step[2], (String) step[3]);
            tap(login.findViewById(R.id.btnSignUp));
            // Resource ids are resolved through getString, and the server's text is compared as it
            // is.
            assertSnackbar(login, step[4] instanceof Integer ? login.getString((Integer) step[4]) : (String) step[4]);
        }
        assertFalse(progressShowing());
    }

    @Test
    public void answersThatComeAfterSignUpClosedAreDropped() {
        // The first address is already registered and the second is new, so both a refusal and a
        // success arrive after the form has closed.
        for (String email : new String[] {"ava@example.com", "nina@example.com"}) { // refused, then registered
            LoginActivity login = openSignUp();
            fill(login, "Nina Park", email, "secret123", "secret123");
            tap(login.findViewById(R.id.btnSignUp));
            // The form is popped before the answer comes, and the answer, whichever it is, must
            // leave the login form on top.
            closeBeforeTheAnswer(login);
            assertTrue(top(login) instanceof LoginFragment);
        }
    }

    /**
     * Returns only once the sign-up form is on top, so that its four fields can be found.
     */
    private static LoginActivity openSignUp() {
        LoginActivity login = openLogin();
        tap(login.findViewById(R.id.tvSignUp));
        waitForTop(login, SignUpFragment.class);
        return login;
    }

    /**
     * All four fields are typed on every call, empty ones included, so no step inherits text from
     * the step before.
     */
    private static void fill(LoginActivity login, String name, String email, String password, String confirmation) {
        type(login, R.id.etFullName, name);
        type(login, R.id.etEmail, email);
        type(login, R.id.etPassword, password);
        type(login, R.id.etConfirmPassword, confirmation);
    }
}
