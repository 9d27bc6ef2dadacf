package com.pritator.account;

import static com.pritator.AppTest.top;
import static com.pritator.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.pritator.AppTest;
import com.pritator.R;
import com.pritator.activity.LoginActivity;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** What the account tests read off the screens: the login host, its top screen, snackbars and dialogs. */
final class Screens {

    private Screens() {
    }

    static LoginActivity openLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> login.findViewById(R.id.btnSignIn) != null);
        return login;
    }

    static void waitForTop(FragmentActivity activity, Class<? extends Fragment> screen) {
        waitFor(() -> screen.isInstance(top(activity)));
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Waits until the newest snackbar says expected, then until it has gone: the snackbar manager holds
     * one queued behind a showing one only weakly, so a collection in between could lose the next message.
     */
    static void assertSnackbar(Activity activity, String expected) {
        try {
            waitFor(() -> expected.equals(snackbar(activity)));
        } catch (AssertionError timedOut) {
            assertEquals(expected, snackbar(activity));
        }
        waitFor(() -> snackbar(activity) == null);
    }

    static String snackbar(Activity activity) {
        TextView[] last = new TextView[1];
        find(activity.getWindow().getDecorView(), last);
        return last[0] == null ? null : last[0].getText().toString();
    }

    private static void find(View view, TextView[] last) {
        if (view.getId() == R.id.snackbar_text) last[0] = (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), last);
        }
    }

    /** Waits for the message dialog the app shows, checks its message and taps its OK. */
    static void confirmDialog(String expected) {
        waitFor(() -> messageDialog() != null);
        AlertDialog dialog = messageDialog();
        assertEquals(expected, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static AlertDialog messageDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing() ? null : dialog;
    }

    static boolean progressShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) return true;
        }
        return false;
    }

    /** Closes the top screen while its request is out, then lets the answer come (the progress goes with it). */
    static void closeBeforeTheAnswer(FragmentActivity activity) {
        activity.getSupportFragmentManager().popBackStackImmediate();
        waitFor(() -> !progressShowing());
    }

    static void drainStartedActivities() {
        while (AppTest.nextStartedActivity() != null) {
            // the screens a sign-in opened
        }
    }
}
