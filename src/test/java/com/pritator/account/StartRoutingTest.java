/*
 * Tests where the splash and the login send each kind of account. With the walkthrough marked seen
 * and no session, the splash opens login. After each account signs in, the login's routing and a
 * fresh splash must agree, either on home or on the login host with a setup screen on top.
 * Offline, the splash falls back to three slides built into the app, and both skipping them and
 * finishing them open login. splashOpens builds a splash and returns the first activity it starts.
 */
package com.pritator.account;

import static com.pritator.account.Screens.drainStartedActivities;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import com.pritator.AppTest;
import com.pritator.R;
import com.pritator.activity.HomeActivity;
import com.pritator.activity.LoginActivity;
import com.pritator.activity.SplashActivity;
import com.pritator.activity.WalkThroughActivity;
import com.pritator.model.walkthrough.WalkthroughModel;
import com.pritator.util.Preference;
import java.util.ArrayList;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartRoutingTest extends AppTest {

    /** Each account is signed in once: the login routes it by user type and profile state, and so does the splash. */
    @Test
    public void loginAndSplashRouteBySessionUserTypeAndProfileState() {
        // The walkthrough is marked seen so that the splash skips the slides and, with no session,
        // opens login.
        Preference.Companion.getInstance().setAppWalkThroughSeen(true);
        assertEquals(LoginActivity.class.getName(), splashOpens().getComponent().getClassName());
        // Each row is an e-mail, a password, where the login should end up (HomeActivity, or the
        // simple name of the fragment on top of the login host), and the activity a fresh splash
        // must start for the same session.
        String[][] accounts = {
                {"sam@example.com", "follower123", "HomeActivity", HomeActivity.class.getName()},
                {"zoe@example.com", "follower123", "SetProfilePicFragment", LoginActivity.class.getName()},
                {"ava@example.com", "member123", "HomeActivity", HomeActivity.class.getName()},
                {"mia@example.com", "member123", "MemberIntoductionFragment", LoginActivity.class.getName()},
        };
        for (String[] account : accounts) {
            // Each account starts from cleared data so that the previous row's session has no
            // effect on this row's routing.
            Preference.Companion.getInstance().clearAllData();
            LoginActivity login = signIn(account[0], account[1]);
            if (account[2].equals("HomeActivity")) {
                // The e-mail is the assertion message, so a failure names the row it came from.
                assertEquals(account[0], HomeActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
            } else {
                // Rows that stay in the login host are matched by the simple class name of the top
                // fragment.
                waitFor(() -> top(login) != null && top(login).getClass().getSimpleName().equals(account[2]));
            }
            // Whatever the login started is drained so that splashOpens reads only the activity
            // the splash starts.
            drainStartedActivities();
            // Reading the stored session, the splash must reach the same place: home for a
            // finished profile, or the login host for one still being set up.
            assertEquals(account[0], account[3], splashOpens().getComponent().getClassName());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void offlineWalkthroughShowsTheBuiltInSlidesAndSkipOrGetStartedGoToLogin() {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network means the splash cannot fetch any slides.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Intent tour = splashOpens();
        // The slides travel in the intent as a serializable ArrayList, which is why the cast is
        // unchecked.
        ArrayList<WalkthroughModel> slides =
                (ArrayList<WalkthroughModel>) tour.getSerializableExtra("BUNDLE_KEY_WALKTHROUGH_ARRAYLIST");
        assertEquals(3, slides.size());
        // The first title comes from the app's resources, whereas online the title comes from the
        // server.
        assertEquals(app.getString(R.string.lbl_parturient_nullam), slides.get(0).getTitle());

        // The walkthrough is built from the splash's own intent, so it receives the same slides
        // extra.
        WalkThroughActivity skipped = Robolectric.buildActivity(WalkThroughActivity.class, tour).setup().get();
        waitFor(() -> skipped.findViewById(R.id.walkthrough_skip) != null);
        tap(skipped.findViewById(R.id.walkthrough_skip));
        assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(skipped.isFinishing());
        // A new splash now goes straight to login, so skipping the slides also stored the
        // walkthrough as seen.
        assertEquals(LoginActivity.class.getName(), splashOpens().getComponent().getClassName());

        // A second walkthrough from the same intent checks that Get Started also leads to login.
        WalkThroughActivity finished = Robolectric.buildActivity(WalkThroughActivity.class, tour).setup().get();
        tap(finished.findViewById(R.id.btnGetStarted));
        assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    /**
     * Sets up a splash and then polls the queue of started activities. The one-element array
     * carries the intent out of the lambda, and because the assignment sits inside the condition,
     * it keeps the intent that ended the wait.
     */
    private static Intent splashOpens() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStartedActivity()) != null);
        return next[0];
    }
}
