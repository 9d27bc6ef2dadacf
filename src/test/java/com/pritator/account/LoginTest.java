/*
 * Tests sign-in by e-mail and password. A good login stores the session fields and opens home, and
 * nothing written to OkHttp's log holds the password or a Bearer value. Each bad form gets its own
 * snackbar, in order, ending with the server's refusal. A refusal that arrives after the form was
 * replaced leaves the new screen in place.
 */
package com.pritator.account;

import static com.pritator.account.Screens.assertSnackbar;
import static com.pritator.account.Screens.openLogin;
import static com.pritator.account.Screens.progressShowing;
import static com.pritator.account.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pritator.AppTest;
import com.pritator.R;
import com.pritator.activity.HomeActivity;
import com.pritator.activity.LoginActivity;
import com.pritator.fragment.SignUpFragment;
import com.pritator.util.Preference;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;
import okhttp3.OkHttpClient;
import org.junit.Test;

public class LoginTest extends AppTest {

    @Test
    public void loginSavesTheSessionAndOpensHome() {
        // Gathers every message sent to OkHttpClient's java.util.logging logger while the sign-in
        // runs.
        List<String> logged = new ArrayList<>();
        // Only publish is overridden, so each record goes into the list and is not written to any
        // stream.
        StreamHandler okhttpLog = new StreamHandler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }
        };
        // The handler is attached before signIn so that the whole login call is captured, and it
        // is removed at the end so later tests are not recorded.
        Logger.getLogger(OkHttpClient.class.getName()).addHandler(okhttpLog);
        LoginActivity login = signIn("ava@example.com", "member123");
        Preference session = Preference.Companion.getInstance();
        assertEquals(1, (int) session.get("USER_ID", 0));
        assertEquals("Member", session.getUserType());
        assertEquals("Ava Stone", session.get("PREFERENCE_USER_FULL_NAME", ""));
        // Both the full photo and the thumbnail must end in the same avatar file name.
        assertTrue(session.get("PHOTO", "").endsWith("avatar.png"));
        assertTrue(session.get("THUMB_PHOTO", "").endsWith("avatar.png"));
        assertTrue(session.isFirstPostAdded());
        assertEquals(HomeActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // Opening home also finishes the login activity, so the login form is gone behind it.
        assertTrue(login.isFinishing());
        assertFalse(progressShowing());
        // The app is not debuggable here: no call's headers or bodies reach the log.
        Logger.getLogger(OkHttpClient.class.getName()).removeHandler(okhttpLog);
        // No logged line may hold the typed password or any Bearer authorization value.
        assertTrue(logged.stream().noneMatch(message -> message.contains("member123") || message.contains("Bearer")));
    }

    @Test
    public void loginChecksTheFieldsAndShowsTheServersRefusal() {
        LoginActivity login = openLogin();
        // Each row holds an e-mail, a password and the expected snackbar: first an empty e-mail,
        // then a malformed one, then a missing password, then a wrong password that only the
        // server can refuse, so that row's message is the server's own text.
        String[][] steps = {
                {"", "", login.getString(R.string.alert_enter_email_address)},
                {"ava@", "member123", login.getString(R.string.alert_enter_valid_email_address)},
                {"ava@example.com", "", login.getString(R.string.alert_enter_password)},
                {"ava@example.com", "wrong123", "Invalid e-mail or password."},
        };
        for (String[] step : steps) {
            // Both fields are typed again on every step, so no row depends on what the row before
            // it left.
            type(login, R.id.etEmailLogin, step[0]);
            type(login, R.id.etPasswordLogin, step[1]);
            tap(login.findViewById(R.id.btnSignIn));
            // assertSnackbar also waits for the snackbar to go away, so the next step cannot match
            // this step's message.
            assertSnackbar(login, step[2]);
        }
        assertFalse(progressShowing());
        // No row may have stored a token, not even the row the server refused.
        assertFalse(Preference.Companion.getInstance().has("ACCESS_TOKEN"));
        assertEquals("LoginFragment", top(login).getClass().getSimpleName());

        login.onBackPressed(); // back on the login form leaves the app
        assertTrue(login.isFinishing());
    }

    @Test
    public void aRefusalThatComesAfterTheLoginFormWasLeftIsDropped() {
        LoginActivity login = openLogin();
        type(login, R.id.etEmailLogin, "ava@example.com");
        type(login, R.id.etPasswordLogin, "wrong123");
        // The wrong password is sent, and the server's refusal is still on its way when sign-up
        // replaces the form.
        tap(login.findViewById(R.id.btnSignIn));
        login.replaceFragment(R.id.containerLogin, login.getSupportFragmentManager(), new SignUpFragment(), true, false);
        login.getSupportFragmentManager().executePendingTransactions(); // sign up opens before the answer comes
        // Progress going away marks that the refusal was handled, and the sign-up screen must
        // still be on top afterwards.
        waitFor(() -> !progressShowing());
        assertTrue(top(login) instanceof SignUpFragment);
    }
}
