/*
 * Drives the notifications list opened over the home screen. Opening a notification leads to a
 * post's comments or to a member's profile, marking all as read clears the count, the list loads
 * ten items per page, and a row with no name or no message is still shown. homeAs always signs in
 * with the password member123 and waits for HomeFragment, and openNotifications adds a
 * NotificationsFragment over it. The unread count is checked in two places: the local preference
 * KEY_NOTIFICATION_COUNT through unread, and the server's first page through serverUnread.
 */
package com.pritator.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.pritator.AppTest;
import com.pritator.R;
import com.pritator.activity.HomeActivity;
import com.pritator.adapter.NotificationAdapter;
import com.pritator.fragment.NotificationsFragment;
import com.pritator.model.FollowUnfollow.FollowUnfollowReqModel;
import com.pritator.model.comments.addComment.PostCommentReqModel;
import com.pritator.model.notifications.Notification;
import com.pritator.util.Preference;
import com.pritator.webservice.WSUtils;
import java.io.IOException;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class NotificationsTest extends AppTest {

    @Test
    public void openingANotificationOpensItsPostAndMarkAllReadEmptiesTheBadge() {
        HomeActivity home = homeAs("ava@example.com");
        TextView badge = added(home, "HomeFragment").requireView().findViewById(R.id.tvNotificationCount);
        // Ava starts with two unread notifications, so the header badge reads 2.
        waitFor(() -> "2".contentEquals(badge.getText()) && badge.getVisibility() == View.VISIBLE);
        RecyclerView list = openNotifications(home);
        // Waits until there are three items and the row at position 2 has a view to find.
        waitFor(() -> list.getAdapter().getItemCount() == 3 && tagged(list, R.id.tvNotification, 2) != null);
        NotificationsFragment shown = (NotificationsFragment) added(home, "NotificationsFragment");
        shown.reloadData(); // as a tap on the empty view does
        // When the progress view is hidden the reload has finished; the count is still 3, so
        // reloading replaced the items and did not add them again.
        waitFor(() -> shown.requireView().findViewById(R.id.layout_pbProgress).getVisibility() == View.GONE);
        assertEquals(3, list.getAdapter().getItemCount());

        tap(tagged(list, R.id.tvNotification, 0)); // "Comment Post" on post 101, unread
        // Opening an unread notification marks it read: the stored count goes from 2 to 1, and the
        // badge follows.
        waitFor(() -> added(home, "CommentsFragment") != null && unread() == 1);
        assertEquals(101, added(home, "CommentsFragment").requireArguments().getInt("id"));
        assertEquals("post", added(home, "CommentsFragment").requireArguments().getString("HOME_POST_OR_ADVERTISEMENT"));
        assertEquals("1", badge.getText().toString());

        home.getSupportFragmentManager().popBackStackImmediate();
        tap(tagged(list, R.id.ivPostImage, 1)); // the post thumbnail of "Like Post" on 101
        waitFor(() -> added(home, "CommentsFragment") != null);
        assertEquals(101, added(home, "CommentsFragment").requireArguments().getInt("id"));

        home.getSupportFragmentManager().popBackStackImmediate();
        tap(added(home, "NotificationsFragment").requireView().findViewById(R.id.tvSkip));
        // The skip button marks everything read, which brings the stored count to 0 and hides the
        // badge; the server then reports none unread.
        waitFor(() -> unread() == 0 && badge.getVisibility() == View.GONE);
        assertEquals(0, serverUnread());
    }

    @Test
    public void startedFollowingOpensAMembersProfileOnly() throws IOException {
        signIn("leo@example.com", "member123");
        // Leo follows Ava, which gives her a fourth notification; the preferences are then cleared
        // so Ava's sign-in does not start with Leo's stored data.
        FollowUnfollowReqModel follow = new FollowUnfollowReqModel(1, 1, null);
        WSUtils.INSTANCE.getClient().follwUnfollowCelebs(WSUtils.INSTANCE.getHeaders(), follow).execute();
        Preference.Companion.getInstance().clearAllData();
        HomeActivity home = homeAs("ava@example.com");
        RecyclerView list = openNotifications(home);
        waitFor(() -> list.getAdapter().getItemCount() == 4 && tagged(list, R.id.rlMain, 3) != null);

        tap(tagged(list, R.id.rlMain, 0)); // Leo, a Member, started following
        // Ava had two unread notifications and the follow made three; opening it brings the
        // server's count back to 2, and the profile opens with Leo's user id, 2.
        waitFor(() -> added(home, "CelebsProfileFragment") != null && serverUnread() == 2);
        assertEquals("2", added(home, "CelebsProfileFragment").requireArguments().getString("POST_USER_ID"));

        home.getSupportFragmentManager().popBackStackImmediate();
        tap(tagged(list, R.id.rlMain, 3)); // Max, a Follower, started following
        // After one waitFor pass, a Follower's notification has still added no profile.
        waitFor(() -> true);
        assertNull(added(home, "CelebsProfileFragment"));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws IOException {
        signIn("leo@example.com", "member123");
        for (int i = 0; i < 8; i++) { // eight comments on Ava's post: eleven notifications for her, ten a page
            PostCommentReqModel comment = new PostCommentReqModel(101);
            comment.setComment("Great take " + i);
            comment.setType("post");
            WSUtils.INSTANCE.getPostClient().postComment(WSUtils.INSTANCE.getHeaders(), comment).execute();
        }
        // Clears Leo's stored data before Ava signs in to read her list.
        Preference.Companion.getInstance().clearAllData();
        RecyclerView list = openNotifications(homeAs("ava@example.com"));
        // The first page stops at ten, and each scroll of 400 px may load the next page, until the
        // eleventh item arrives.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        waitFor(() -> {
            list.scrollBy(0, 400);
            return list.getAdapter().getItemCount() == 11;
        });
    }

    @Test
    public void aNotificationWithNoNameOrNoMessageIsShown() {
        // Built from just an id: the first has no name and the second has no message.
        Notification noName = new Notification("1");
        noName.setUser_type("Follower");
        noName.setMessage("liked your post.");
        Notification noMessage = new Notification("2");
        noMessage.setUser_type("Member");
        noMessage.setUser_name("Leo Park");
        // The click listener does nothing, because only the bound text is checked.
        NotificationAdapter adapter = new NotificationAdapter(RuntimeEnvironment.getApplication(),
                List.of(noName, noMessage), (position, view) -> { });
        String[] shown = new String[2];
        for (int i = 0; i < 2; i++) {
            // Each row gets its own holder, made with a bare FrameLayout as parent and view type
            // 0.
            RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
            adapter.bindViewHolder(row, i);
            shown[i] = ((TextView) row.itemView.findViewById(R.id.tvNotification)).getText().toString();
        }
        // With no name the message is shown alone; with no message the text is empty, even though
        // a name is set.
        assertEquals("liked your post.", shown[0]);
        assertEquals("", shown[1]);
    }

    private static HomeActivity homeAs(String email) {
        signIn(email, "member123");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> added(home, "HomeFragment") != null);
        return home;
    }

    private static RecyclerView openNotifications(HomeActivity home) {
        NotificationsFragment notifications = new NotificationsFragment();
        home.addFragment(R.id.containerHome, added(home, "HomeFragment"), notifications, true, false);
        waitFor(() -> notifications.getView() != null);
        return notifications.requireView().findViewById(R.id.rvNotifications);
    }

    private static Fragment added(HomeActivity home, String tag) {
        return home.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static int unread() {
        // Gives -1 while the preference has never been written, a value that none of the waits
        // match.
        return Preference.Companion.getInstance().get("KEY_NOTIFICATION_COUNT", -1);
    }

    /** The signed-in user's unread notifications as the server holds them. */
    private static int serverUnread() {
        try {
            int n = 0;
            // Only page 1 is counted, which covers the few notifications these accounts have;
            // is_read equal to 0 marks a notification as unread.
            for (Notification x : WSUtils.INSTANCE.getNotificationClient().getNotification(WSUtils.INSTANCE.getHeaders(), 1)
                    .execute().body().getData().getNotifications()) {
                if (x.is_read() == 0) n++;
            }
            return n;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
