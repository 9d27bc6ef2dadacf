/*
 * Opens the notification settings screen over the home screen, first for a member and then for a
 * follower, and checks which rows show and how taps on the switches are saved on the server. home
 * signs in and waits only for the HomeFragment to be added. openSettings puts a
 * NotificationFragment on top and waits for its content to appear. saved asks the server again on
 * every call, so each waitFor keeps polling until a change has been saved.
 */
package com.pritator.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import androidx.appcompat.widget.SwitchCompat;
import com.pritator.AppTest;
import com.pritator.R;
import com.pritator.activity.HomeActivity;
import com.pritator.fragment.NotificationFragment;
import com.pritator.model.notification_data.Data;
import com.pritator.webservice.WSUtils;
import java.io.IOException;
import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationSettingsTest extends AppTest {

    @Test
    public void aMembersSwitchesLoadAndEachChangeIsSaved() {
        HomeActivity home = home("ava@example.com", "member123");
        View screen = openSettings(home);
        // For a member the turn-off-comment and like-on-comment rows show, while the like-on-post
        // row stays hidden.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rlTurnOffComment).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rlNewLikeOnComment).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.rlNewLikeOnPost).getVisibility());
        SwitchCompat push = screen.findViewById(R.id.scPushNotification);
        SwitchCompat replies = screen.findViewById(R.id.scReplyOnComment);
        assertTrue(push.isChecked() && replies.isChecked());

        // Turning replies off saves only that flag; push stays at 1.
        tap(replies);
        waitFor(() -> saved().getReply_comment_push_enable() == 0);
        assertEquals(1, saved().getPush_enable());

        // Turning push off also brings the new-post, comment, all-post-comment and like flags to 0
        // on the server; since each is 0 or 1, a sum of 0 means all four are off.
        tap(push);
        waitFor(() -> saved().getPush_enable() == 0);
        waitFor(() -> saved().getNew_post_following_celebrity_push_enable() + saved().getComment_push_enable()
                + saved().getAll_post_comment_push_enable() + saved().getLike_push_enable() == 0);
        assertFalse(((SwitchCompat) screen.findViewById(R.id.scNewLikeOnComment)).isChecked());

        // opened again with push saved off, the other switches take taps once push is turned on
        View again = openSettings(home);
        // With push saved off, the switch opened again takes no clicks until push is turned back
        // on.
        assertFalse(again.findViewById(R.id.scReplyOnComment).isClickable());
        tap(again.findViewById(R.id.scPushNotification));
        waitFor(() -> saved().getPush_enable() == 1);
        // Once push is on again, each of the five other switches is clickable.
        for (int id : new int[] {R.id.scNewPostFollowCeleb, R.id.scReplyOnComment, R.id.scNewLikeOnComment,
                R.id.scTurnOffComment, R.id.scNewLikeOnPost}) {
            assertTrue(again.findViewById(id).isClickable());
        }
    }

    @Test
    public void aFollowerSeesOnlyThePushNewPostAndReplyRows() {
        View screen = openSettings(home("sam@example.com", "follower123"));
        assertEquals(View.GONE, screen.findViewById(R.id.rlTurnOffComment).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.rlNewLikeOnComment).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.rlNewLikeOnPost).getVisibility());
    }

    /**
     * Unlike HomeFeedTest.home, this waits for the fragment rather than for loaded posts, and it
     * does not drain the activities the login started.
     */
    private static HomeActivity home(String email, String password) {
        signIn(email, password);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("HomeFragment") != null);
        return home;
    }

    /** Adds the notification settings over the screen on top, as settings' row does. */
    private static View openSettings(HomeActivity home) {
        NotificationFragment settings = new NotificationFragment();
        home.addFragment(R.id.containerHome, home.getSupportFragmentManager().findFragmentById(R.id.containerHome),
                settings, true, false);
        // Waiting for svMain to show, and not only for the view to exist, keeps the switches from
        // being read before the loaded settings are on screen.
        waitFor(() -> settings.getView() != null && settings.requireView().findViewById(R.id.svMain).getVisibility() == View.VISIBLE);
        return settings.requireView();
    }

    /** The signed-in user's settings as the server holds them. */
    private static Data saved() {
        try {
            // The settings come back as int flags, 1 for on and 0 for off in these checks.
            return WSUtils.INSTANCE.getClient().getNotificationSettings(WSUtils.INSTANCE.getHeaders()).execute().body().getData();
        } catch (IOException e) {
            // Thrown as unchecked so that saved() can be called inside the waitFor lambdas.
            throw new AssertionError(e);
        }
    }
}
