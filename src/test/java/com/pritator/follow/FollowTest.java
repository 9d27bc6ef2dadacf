/*
 * Robolectric tests cover following, unfollowing and reporting members, and the subscription
 * prompt in front of follows, against the backend the app talks to. Each test signs in through
 * home() or signIn. It then works through HomeActivity's fragments and checks the screen together
 * with the server's follow lists, fetched directly through WSUtils' client. shown and prompt look
 * fragments up by tag and return null until they are usable, so tests poll them with waitFor.
 * PaidBilling.set decides whether the next purchase pays. becomePrimeMember uses it to make the
 * signed-in account subscribed, and unpaid resets it after every test.
 */
package com.pritator.follow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.android.billingclient.api.PaidBilling;
import com.pritator.AppTest;
import com.pritator.R;
import com.pritator.activity.HomeActivity;
import com.pritator.activity.InappSubscriptionActivity;
import com.pritator.activity.LoginActivity;
import com.pritator.fragment.FollowingFragment;
import com.pritator.fragment.HomeFragment;
import com.pritator.model.FollowUnfollow.FollowUnfollowReqModel;
import com.pritator.model.following_follower_list.Following;
import com.pritator.util.Preference;
import com.pritator.util.listener.DataReloader;
import com.pritator.webservice.WSUtils;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

public class FollowTest extends AppTest {

    @After
    public void unpaid() {
        PaidBilling.set(null);
    }

    @Test
    public void profileShowsHeaderPostsAndFollowersWhoseFollowIsGated() throws Exception {
        HomeActivity home = home("sam@example.com", "follower123");
        // The profile header is checked against user 2's name, follower count and post count.
        Fragment profile = openProfile(home, 2);
        assertEquals("Leo Park", text(profile, R.id.tvNameCelebs));
        assertEquals("2", text(profile, R.id.tvFollowersCount));
        assertEquals("6", text(profile, R.id.tvPostCount));
        RecyclerView grid = profile.requireView().findViewById(R.id.rvPostImages);
        // Waits for the grid's first image; tapping it must open the comments screen, and going
        // back must show the profile again.
        waitFor(() -> grid.findViewById(R.id.iv_main) != null);
        tap(grid.findViewById(R.id.iv_main));
        waitFor(() -> shown(home, "CommentsFragment") != null);
        home.onBackPressed();
        waitFor(profile::isVisible);

        tap(profile.requireView().findViewById(R.id.llFollowers));
        waitFor(() -> shown(home, "FollowerFragment") != null && texts(home).contains("Ava Stone"));
        assertTrue(texts(home).contains("Max Hill"));
        // sam is not subscribed: following ava (a member) from the list shows the upgrade prompt
        tap(shown(home, "FollowerFragment").requireView().findViewById(R.id.row_btnFollow));
        waitFor(() -> prompt(home) != null);
        // The gated follow sends nothing, so user 4, the signed-in account, still follows nobody
        // on the server.
        assertEquals(0, followingOf(4).size());
    }

    @Test
    public void reportMemberFromTheProfile() {
        HomeActivity home = home("sam@example.com", "follower123");
        Fragment profile = openProfile(home, 2);
        tap(profile.requireView().findViewById(R.id.ibMenuDots));
        // Menu, report entry, then the confirm button of the alert; the thank-you text must appear
        // on screen.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tvReportMember));
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> texts(home).contains("Thank you, the user has been reported."));
    }

    @Test
    public void primeMemberFromSettingsFollowsFromProfileAndUnfollowsFromAFollowingList() throws Exception {
        HomeActivity home = home("max@example.com", "follower123");
        // Subscribing before opening the profile lets the follow go through without the prompt.
        becomePrimeMember();
        Fragment profile = openProfile(home, 3);
        TextView follow = profile.requireView().findViewById(R.id.btnFollow);
        assertEquals(View.VISIBLE, follow.getVisibility());
        assertEquals("Follow", follow.getText().toString());
        tap(follow);
        waitFor(() -> "Following".contentEquals(follow.getText()));
        assertNull(prompt(home));
        // User 6 already follows 1 and 2 before the tap; the follow adds 3.
        assertEquals(List.of(1, 2, 3), ids(followingOf(6)));

        // ava's following list (leo): max unfollows leo there
        home.onBackPressed();
        // The previous profile must be gone before another profile is opened, since shown finds
        // the profile fragment by tag.
        waitFor(() -> shown(home, "CelebsProfileFragment") == null);
        Fragment ava = openProfile(home, 1);
        tap(ava.requireView().findViewById(R.id.llFollowing));
        waitFor(() -> shown(home, "FollowingFragment") != null && texts(home).contains("Leo Park"));
        RecyclerView rows = shown(home, "FollowingFragment").requireView().findViewById(R.id.rvFollowing);
        // Forcing a reload of the list must still give one row.
        assertEquals(1, reloaded(shown(home, "FollowingFragment"), "asyncGetFollowingList", rows));
        assertEquals("Following", ((TextView) rows.getChildAt(0).findViewById(R.id.row_btnFollow)).getText().toString());
        tap(rows.getChildAt(0).findViewById(R.id.row_btnFollow));
        waitFor(() -> "Follow".contentEquals(((TextView) rows.getChildAt(0).findViewById(R.id.row_btnFollow)).getText()));
        // Unfollowing user 2 from another member's following list removes 2 from user 6's own
        // list.
        assertEquals(List.of(1, 3), ids(followingOf(6)));
    }

    @Test
    public void unsubscribedFollowShowsThePromptAndAnUnpaidPurchaseFollowsNobody() throws Exception {
        HomeActivity home = home("sam@example.com", "follower123");
        Fragment profile = openProfile(home, 3);
        tap(profile.requireView().findViewById(R.id.btnFollow));
        waitFor(() -> prompt(home) != null);
        // Taken once the wait has seen it, so the dialog checks below refer to one fragment.
        DialogFragment prompt = prompt(home);
        assertTrue(prompt.getDialog().isShowing());
        assertEquals(home.getString(R.string.alert_follow_celebrity),
                ((TextView) prompt.getDialog().findViewById(R.id.tvAlertMessage)).getText().toString());

        // unpaid, the profile's subscription callback still sends its follow, with no id: the server refuses it
        tap(prompt.getDialog().findViewById(R.id.btnUpgradeToPremium));
        waitFor(() -> texts(home).contains("User not found."));
        // After the refused follow the prompt is gone, the profile stays, the button still reads
        // Follow and the subscribed flag is unset.
        assertNull(prompt(home));
        assertTrue(profile.isVisible());
        assertEquals("Follow", text(profile, R.id.btnFollow));
        assertEquals(0, followingOf(4).size());
        assertFalse(Preference.Companion.getInstance().isSubscribedUser());

        // settings' "become prime member" screen: the same prompt, unpaid, closes
        InappSubscriptionActivity prime = Robolectric.buildActivity(InappSubscriptionActivity.class).setup().get();
        waitFor(() -> prime.findViewById(R.id.btnUpgradeToPremium) != null);
        tap(prime.findViewById(R.id.btnUpgradeToPremium));
        // Unpaid, the screen finishes without starting anything; becomePrimeMember, when paid,
        // instead sees HomeActivity started.
        waitFor(prime::isFinishing);
        assertNull(nextStartedActivity());
    }

    @Test
    public void paidPurchaseIsRecordedThenThePendingFollowGoesThroughAndTheNextNeedsNoPrompt() throws Exception {
        // The receipt is set before sign-in, so the purchase made from the prompt below pays.
        PaidBilling.set("test-receipt-1");
        HomeActivity home = home("sam@example.com", "follower123");
        Fragment profile = openProfile(home, 3);
        tap(profile.requireView().findViewById(R.id.btnFollow));
        waitFor(() -> prompt(home) != null);
        tap(prompt(home).getDialog().findViewById(R.id.btnUpgradeToPremium));
        // The follow that raised the prompt completes after the purchase, and the button switches
        // to Following.
        waitFor(() -> "Following".equals(text(profile, R.id.btnFollow)));
        assertTrue(Preference.Companion.getInstance().isSubscribedUser());
        // The server's own profile record for user 4 now reports a subscription, not just the
        // local preference.
        assertTrue(WSUtils.INSTANCE.getClient().getUserProfile(WSUtils.INSTANCE.getHeaders(), 4)
                .execute().body().getData().is_subscribe());
        assertEquals(List.of(3), ids(followingOf(4)));

        // the strip on home: follow ava, with no prompt now
        home.onBackPressed();
        waitFor(() -> shown(home, "CelebsProfileFragment") == null);
        RecyclerView strip = stripStartingWithAva(home);
        tap(strip.getChildAt(0).findViewById(R.id.row_btnFollow));
        // User 1 joins user 4's following list without the prompt appearing, since the account is
        // now subscribed.
        waitFor(() -> ids(followingOfQuiet(4)).contains(1));
        assertNull(prompt(home));
    }

    @Test
    public void fullListFromTheStripUnfollows() throws Exception {
        HomeActivity home = home("max@example.com", "follower123");
        becomePrimeMember(); // the full list gates every tap, an unfollow too
        // The strip labels the members max follows.
        RecyclerView strip = stripStartingWithAva(home);
        assertEquals("Following", ((TextView) strip.getChildAt(0).findViewById(R.id.row_btnFollow)).getText().toString());
        tap(shown(home, "CelebListHorizontalFragment").requireView().findViewById(R.id.tvViewAll));
        waitFor(() -> shown(home, "CelebsListFragment") != null && texts(home).contains("Mia Cruz"));
        Fragment list = shown(home, "CelebsListFragment");
        // Opened from the strip's view-all, the list hides Skip; the introduction flow further
        // down shows it.
        assertEquals(View.GONE, list.requireView().findViewById(R.id.tvSkip).getVisibility());
        RecyclerView rows = list.requireView().findViewById(R.id.rvCelebList);
        int shownRows = rows.getAdapter().getItemCount();
        // A reload must give back the same row count the list first showed.
        assertEquals(shownRows, reloaded(list, "asyncGetCelebsList", rows));
        assertEquals("Ava Stone", ((TextView) rows.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
        tap(rows.getChildAt(0).findViewById(R.id.btnFollow));
        waitFor(() -> "Follow".contentEquals(((TextView) rows.getChildAt(0).findViewById(R.id.btnFollow)).getText()));
        // Unfollowing user 1 leaves only user 2 in user 6's list.
        assertEquals(List.of(2), ids(followingOf(6)));
    }

    @Test
    public void closingACardWhileItsFollowIsPendingFollowsThatMember() {
        HomeActivity home = home("max@example.com", "follower123");
        becomePrimeMember();
        RecyclerView strip = stripStartingWithAva(home);
        // Three cards are expected; the third must be the member whose follow is tapped.
        waitFor(() -> strip.getChildCount() == 3);
        assertEquals("Mia Cruz", ((TextView) strip.getChildAt(2).findViewById(R.id.row_tvNameCelebs)).getText().toString());
        tap(strip.getChildAt(2).findViewById(R.id.row_btnFollow));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100)); // the answer is not handled yet
        // The first card is closed while the third card's follow answer is still pending; the
        // server must still record the follow of user 3.
        strip.getChildAt(0).findViewById(R.id.row_ibRemoveCeleb).performClick();
        waitFor(() -> ids(followingOfQuiet(6)).contains(3));
        waitFor(() -> strip.getChildCount() == 3 // the strip reloads after a follow
                && "Following".contentEquals(((TextView) strip.getChildAt(2).findViewById(R.id.row_btnFollow)).getText()));
    }

    @Test
    public void twoQuickUnfollowsInOwnFollowingListRemoveBothRows() {
        HomeActivity home = home("max@example.com", "follower123");
        // A FollowingFragment built with no arguments goes into the home container over
        // HomeFragment. Its two rows match the two members user 6 follows.
        home.addFragment(R.id.containerHome, shown(home, "HomeFragment"), new FollowingFragment(), true, false);
        waitFor(() -> shown(home, "FollowingFragment") != null);
        RecyclerView rows = shown(home, "FollowingFragment").requireView().findViewById(R.id.rvFollowing);
        waitFor(() -> rows.getChildCount() == 2);
        tap(rows.getChildAt(0).findViewById(R.id.row_btnFollow));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100)); // the first answer is not handled yet
        rows.getChildAt(1).findViewById(R.id.row_btnFollow).performClick();
        // Both unfollows must reach the server, and both rows must leave the adapter.
        waitFor(() -> followingOfQuiet(6).isEmpty() && rows.getAdapter().getItemCount() == 0);
    }

    @Test
    public void memberIntroductionOpensTheListWithSkipAndNextAndSkipGoesHome() {
        LoginActivity login = signIn("mia@example.com", "member123");
        waitFor(() -> login.findViewById(R.id.btnConnect) != null);
        tap(login.findViewById(R.id.btnConnect));
        waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("CelebsListFragment") != null
                && texts(login).contains("Ava Stone"));
        // The list opened after connect shows Next, and Skip goes home.
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnNext).getVisibility());
        tap(login.findViewById(R.id.tvSkip));
        // Skip starts HomeActivity and finishes the login screen.
        assertEquals(HomeActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void unfollowFromTheFeedNeedsNoSubscription() throws Exception {
        HomeActivity home = home("max@example.com", "follower123");
        RecyclerView feed = shown(home, "HomeFragment").requireView().findViewById(R.id.rvPosts);
        // The one-element array lets the lambda hand back the view it found.
        TextView[] followStatus = new TextView[1];
        waitFor(() -> {
            for (int i = 0; i < feed.getChildCount(); i++) {
                TextView t = feed.getChildAt(i).findViewById(R.id.tvFollowStatus);
                // Of the laid-out rows, the last one with a visible follow status is kept.
                if (t != null && t.getVisibility() == View.VISIBLE) followStatus[0] = t;
            }
            return followStatus[0] != null;
        });
        assertEquals("Following", followStatus[0].getText().toString());
        tap(followStatus[0]);
        // Unfollowing from the feed leaves user 6 following one member, and no prompt appears.
        waitFor(() -> followingOfQuiet(6).size() == 1);
        assertNull(prompt(home));
    }

    /** Reloads a list as its empty view's tap does and, once the page is back, gives its row count. */
    private static int reloaded(Fragment list, String task, RecyclerView rows) {
        ((DataReloader) list).reloadData();
        // Reads the fragment's task field by name and waits for FINISHED, so the count is taken
        // after the new page is bound. reloadData must place a new task in that field before this
        // check.
        waitFor(() -> ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(list, task)).getStatus() == AsyncTask.Status.FINISHED);
        return rows.getAdapter().getItemCount();
    }

    @Test
    public void rowsDrawnAgainForSomeoneWithNoInterestsShowNone() throws Exception {
        signIn("zoe@example.com", "follower123"); // no interests
        // Sets up follows straight through the API as other accounts. Saved preferences are
        // cleared after each one, so the next sign-in starts from an empty session.
        WSUtils.INSTANCE.getClient().follwUnfollowCelebs(WSUtils.INSTANCE.getHeaders(), new FollowUnfollowReqModel(2, 1, null)).execute();
        Preference.Companion.getInstance().clearAllData();
        signIn("ava@example.com", "member123");
        WSUtils.INSTANCE.getClient().follwUnfollowCelebs(WSUtils.INSTANCE.getHeaders(), new FollowUnfollowReqModel(5, 1, null)).execute();
        Preference.Companion.getInstance().clearAllData();
        HomeActivity home = home("sam@example.com", "follower123");
        tap(openProfile(home, 2).requireView().findViewById(R.id.llFollowers)); // leo's: ava, max, zoe
        waitFor(() -> shown(home, "FollowerFragment") != null);
        // Each list must show all its rows before one is bound again.
        drawnAgainForZoe(shown(home, "FollowerFragment").requireView().findViewById(R.id.rvFollowing), 3);
        // Two backs leave the follower list and then the profile.
        home.onBackPressed();
        home.onBackPressed();
        waitFor(() -> shown(home, "CelebsProfileFragment") == null);
        tap(openProfile(home, 1).requireView().findViewById(R.id.llFollowing)); // ava's: leo, zoe
        waitFor(() -> shown(home, "FollowingFragment") != null);
        drawnAgainForZoe(shown(home, "FollowingFragment").requireView().findViewById(R.id.rvFollowing), 2);
    }

    /** Draws a row that shows someone's interests again for Zoe, who has none. */
    private static void drawnAgainForZoe(RecyclerView rows, int count) {
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == count && rows.getChildCount() == count);
        int zoe = 0;
        while (!"Zoe Lane".contentEquals(((TextView) rows.getChildAt(zoe).findViewById(R.id.row_tvNameCelebs)).getText())) zoe++;
        // Takes a neighbouring row's holder: row 1 if the target is row 0, otherwise row 0.
        RecyclerView.ViewHolder other = rows.getChildViewHolder(rows.getChildAt(zoe == 0 ? 1 : 0));
        TextView profession = other.itemView.findViewById(R.id.row_tvProfessionCelebs);
        assertFalse(profession.getText().toString().isEmpty());
        // Binding that holder to the target's position must clear the profession text left from
        // its previous member.
        rows.getAdapter().bindViewHolder(other, zoe);
        assertEquals("", profession.getText().toString());
    }

    private static HomeActivity home(String email, String password) {
        signIn(email, password);
        // Sign-in starts HomeActivity; its intent is replayed here so home gets the extras sign-in
        // passed.
        Intent next = nextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        // Returns once the celebrity strip is available.
        waitFor(() -> shown(home, "CelebListHorizontalFragment") != null);
        return home;
    }

    /**
     * Pays as settings' "become prime member" does: its upgrade prompt, the purchase (the billing
     * stand-in set paid by this test), then `subscription` on the server, and on to home.
     */
    private static void becomePrimeMember() {
        // This receipt makes the purchase below pay.
        PaidBilling.set("test-receipt-2");
        InappSubscriptionActivity prime = Robolectric.buildActivity(InappSubscriptionActivity.class).setup().get();
        waitFor(() -> prime.findViewById(R.id.btnUpgradeToPremium) != null);
        tap(prime.findViewById(R.id.btnUpgradeToPremium));
        waitFor(prime::isFinishing);
        // The paid flow must go on to HomeActivity and leave the subscribed flag set.
        assertEquals(HomeActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(Preference.Companion.getInstance().isSubscribedUser());
    }

    /** The home screen's celebrity strip, once its first row is Ava. */
    private static RecyclerView stripStartingWithAva(HomeActivity home) {
        RecyclerView strip = shown(home, "CelebListHorizontalFragment").requireView().findViewById(R.id.rvCelebList);
        // Waits for at least one laid-out card whose first row names the expected member.
        waitFor(() -> strip.getChildCount() > 0
                && "Ava Stone".contentEquals(((TextView) strip.getChildAt(0).findViewById(R.id.row_tvNameCelebs)).getText()));
        return strip;
    }

    private static Fragment openProfile(HomeActivity home, int userId) {
        // Opens the profile from HomeFragment, then waits for a non-empty name, so the profile's
        // data has loaded and not just its layout.
        home.launchOtherUserProfile(userId, shown(home, "HomeFragment"));
        waitFor(() -> shown(home, "CelebsProfileFragment") != null
                && !text(shown(home, "CelebsProfileFragment"), R.id.tvNameCelebs).isEmpty());
        return shown(home, "CelebsProfileFragment");
    }

    private static Fragment shown(FragmentActivity activity, String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The strip fragment lives in HomeFragment's child fragment manager, so the lookup falls
        // back there.
        if (f == null && tag.equals("CelebListHorizontalFragment")) {
            Fragment homeFragment = activity.getSupportFragmentManager().findFragmentByTag(HomeFragment.class.getSimpleName());
            if (homeFragment != null) f = homeFragment.getChildFragmentManager().findFragmentByTag(tag);
        }
        // Returns null until the fragment is added and has a view, so requireView on the result
        // cannot throw.
        return f != null && f.isAdded() && f.getView() != null ? f : null;
    }

    private static DialogFragment prompt(FragmentActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("InappVerifyFragment");
        // Returns the upgrade prompt only while it is added, and null otherwise.
        return f != null && f.isAdded() ? (DialogFragment) f : null;
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.requireView().findViewById(id)).getText().toString();
    }

    private static List<Following> followingOf(int userId) throws Exception {
        // Fetches page 1 of the server's following list for userId, using the signed-in account's
        // headers.
        return WSUtils.INSTANCE.getClient().getUserFollowingList(WSUtils.INSTANCE.getHeaders(), userId, 1)
                .execute().body().getData().getFollowing_list();
    }

    private static List<Following> followingOfQuiet(int userId) {
        // Rethrows failures as AssertionError, so lambdas and tests that declare no checked
        // exceptions can call it.
        try {
            return followingOf(userId);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static List<Integer> ids(List<Following> list) {
        List<Integer> out = new ArrayList<>();
        // Keeps the server's order, so the list comparisons above also check order.
        for (Following f : list) out.add(f.getId());
        return out;
    }
}
