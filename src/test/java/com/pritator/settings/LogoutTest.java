/*
 * Robolectric tests of the two ways a session ends from profile settings: logout and account
 * deactivation. Each test opens settings for a seeded user, keeps the request headers of the live
 * session and confirms through the alert dialogs. It then checks that LoginActivity is started,
 * that the stored access token is gone, and that the server now rejects the old headers with 401.
 * offMain runs the Room calls for the logout test's download-table checks on a worker thread.
 */
package com.pritator.settings;

import static com.pritator.settings.ProfileSettingsTest.openProfileSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import androidx.appcompat.widget.SwitchCompat;
import com.pritator.AkaApp;
import com.pritator.AppTest;
import com.pritator.R;
import com.pritator.activity.HomeActivity;
import com.pritator.activity.LoginActivity;
import com.pritator.activity.SplashActivity;
import com.pritator.downloadservice.DownloadVideo;
import com.pritator.downloadservice.DownloadVideoDao;
import com.pritator.downloadservice.DownloadVideoDatabase;
import com.pritator.util.Preference;
import com.pritator.webservice.WSUtils;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LogoutTest extends AppTest {

    @Test
    public void logoutEndsTheSessionAndWipesLocalData() throws Exception {
        // The walkthrough is marked seen before signing in, so the splash check at the end runs
        // with that flag already set.
        Preference.Companion.getInstance().setAppWalkThroughSeen(true);
        HomeActivity home = openProfileSettings("ava@example.com", "member123");
        // The headers are kept now, while they carry the live token, so the test can prove after
        // logout that the server refuses them.
        Map<String, String> oldHeaders = WSUtils.INSTANCE.getHeaders();
        DownloadVideoDao dao = DownloadVideoDatabase.Companion.getDatabase(home).downloadVideoDao();
        DownloadVideo row = new DownloadVideo();
        // The row is keyed by the signed-in user's id, which is the same id the wipe check below
        // queries.
        row.setUsetID(Preference.Companion.getInstance().get("USER_ID", 0));
        row.setVideoUrl("http://example.invalid/v.mp4");
        offMain(() -> { dao.insertDownloadVideoData(row); return null; });
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // A posted notification lets the test check that logout cancels all of the app's
        // notifications.
        notifications.notify(7, new Notification());

        tap(home.findViewById(R.id.rlLogOut));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A one-slot array lets the lambda store the intent it finds, since a lambda cannot assign
        // a local variable.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStartedActivity()) != null);
        // Waits until the user's download rows are gone; each check runs the query off the main
        // thread.
        waitFor(() -> offMain(() -> dao.getAllDownload(row.getUsetID())).isEmpty());

        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertFalse(Preference.Companion.getInstance().has("ACCESS_TOKEN"));
        assertEquals(0, shadowOf(notifications).size());
        // The server must now refuse the old token.
        assertEquals(401, WSUtils.INSTANCE.getClient().logout(oldHeaders).execute().code());
        // A fresh splash after logout must send the user to login.
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> (next[0] = nextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void deactivationAsksFirstThenShowsTheServerMessageAndLogsOut() throws Exception {
        HomeActivity home = openProfileSettings("mia@example.com", "member123");
        Map<String, String> oldHeaders = WSUtils.INSTANCE.getHeaders();
        SwitchCompat deactivate = home.findViewById(R.id.scDeactivateAccount);

        deactivate.setChecked(true);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the cancel handling run, and that handling must switch the
        // toggle back off.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(deactivate.isChecked());

        deactivate.setChecked(true);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After confirming, the server's message is shown in a second dialog, and its OK button
        // leads on to login.
        waitFor(() -> "Your account has been deactivated.".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        assertFalse(Preference.Companion.getInstance().has("ACCESS_TOKEN"));

        // Deactivation ends the session on the server too.
        assertEquals(401, WSUtils.INSTANCE.getClient().logout(oldHeaders).execute().code());
    }

    /** Runs a Room query off the main thread, as Room demands. */
    static <T> T offMain(Callable<T> query) {
        FutureTask<T> task = new FutureTask<>(query);
        // The callable runs on a new thread while get() blocks the calling one, so the result
        // comes back synchronously.
        new Thread(task).start();
        try {
            return task.get();
        } catch (Exception e) {
            // Execution and interrupt exceptions become an assertion failure, which keeps checked
            // exceptions out of the lambdas that call this helper.
            throw new AssertionError(e);
        }
    }
}
