/*
 * Drives the home feed's like button and post menu as signed-in users, then reads the server back
 * through the post client to check that each action was saved. Tests use HomeFeedTest's helpers to
 * sign in, open the home screen and reach rows, so row positions follow that feed: post 101 first,
 * post 102 second, advertisements mixed in. tapInDialog and confirm act on whatever dialog
 * ShadowDialog recorded last, so each must come right after the tap that opens its sheet or alert.
 * onServer runs synchronously with execute(), so what it returns is the server's state at the
 * moment of the call.
 */
package com.pritator.home;

import static com.pritator.home.HomeFeedTest.addMusicPosts;
import static com.pritator.home.HomeFeedTest.home;
import static com.pritator.home.HomeFeedTest.openHome;
import static com.pritator.home.HomeFeedTest.row;
import static com.pritator.home.HomeFeedTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.pritator.AppTest;
import com.pritator.R;
import com.pritator.activity.HomeActivity;
import com.pritator.model.home_post.PostModel;
import com.pritator.webservice.WSUtils;
import java.io.IOException;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Like / unlike, and the post menu: report, delete, commenting, copy link. */
public class PostActionsTest extends AppTest {

    /**
     * The type names the kind of item, "post" in every call here; a failed response gives a null
     * body, and then getData() makes the test fail.
     */
    static PostModel onServer(int postId, String type) throws IOException {
        return WSUtils.INSTANCE.getPostClient().getPostDetails(WSUtils.INSTANCE.getHeaders(), postId, type)
                .execute().body().getData();
    }

    /** Taps a view of the sheet or dialog on screen. */
    static void tapInDialog(int id) {
        // The latest dialog is the one shown last, so once a tap opens a new sheet or alert, the
        // earlier one is no longer reached.
        Dialog dialog = ShadowDialog.getLatestDialog();
        tap(dialog.findViewById(id));
    }

    static void confirm() {
        // This only works when the latest dialog is an AlertDialog; called while a bottom sheet is
        // on top, the cast would fail.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void likeAndUnlikeReachTheServerAndTheCountFollows() throws IOException {
        HomeActivity home = openHome("leo@example.com", "member123");
        View post = row(home, 0); // post 101, liked by one other user
        TextView count = post.findViewById(R.id.tvLikeCount);
        assertEquals("1", count.getText().toString());
        tap(post.findViewById(R.id.ibShare)); // sharing likes nothing
        // Lets main-thread work posted for up to 1.1 s run before the count is read again, so a
        // late effect of the share tap would show up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("1", count.getText().toString());

        // The clicks go like, unlike, like, and each waits for the server's total before reading
        // the screen: 1 to 2, 2 to 1, 1 to 2.
        post.findViewById(R.id.tbLike).performClick();
        waitFor(() -> backendLikes(101) == 2);
        assertEquals("2", count.getText().toString());

        post.findViewById(R.id.tbLike).performClick();
        waitFor(() -> backendLikes(101) == 1);
        assertEquals("1", count.getText().toString());

        post.findViewById(R.id.tbLike).performClick();
        waitFor(() -> backendLikes(101) == 2);
        assertEquals("2", count.getText().toString());
        // After an odd number of clicks the server marks the post as liked by this user.
        assertTrue(onServer(101, "post").is_like());

        View video = row(home, 1); // post 102, liked by nobody
        tap(video.findViewById(R.id.ibShare));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // A share tap on the video row also leaves its count unchanged at 0.
        assertEquals("0", ((TextView) video.findViewById(R.id.tvLikeCount)).getText().toString());
    }

    /**
     * Turns the checked IOException into an AssertionError, so the call fits inside the lambda
     * given to waitFor.
     */
    private static int backendLikes(int postId) {
        try {
            return onServer(postId, "post").getTotal_likes();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void ownPostMenuTogglesCommentingAndDeletes() throws IOException {
        HomeActivity home = openHome("ava@example.com", "member123");
        // Taken before the delete, so the wait below can require exactly one row fewer.
        int before = rows(home);
        tap(row(home, 0).findViewById(R.id.ibMenuDots)); // own post 101
        Dialog sheet = ShadowDialog.getLatestDialog();
        // In a menu on the user's own post, the report row is hidden.
        assertEquals(View.GONE, sheet.findViewById(R.id.llReportFeed).getVisibility());
        tapInDialog(R.id.tvTurnOffCommenting);
        // Polls until the server holds comment_enable as 0 for post 101.
        waitFor(() -> {
            try {
                return onServer(101, "post").getComment_enable() == 0;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });

        // The sheet opened again now offers to turn commenting back on.
        tap(row(home, 0).findViewById(R.id.ibMenuDots));
        assertEquals(home.getString(R.string.turn_on_commenting),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvTurnOffCommenting)).getText().toString());
        tapInDialog(R.id.tvDeletePost);
        // The delete only goes through once the confirmation's positive button is pressed.
        confirm();
        waitFor(() -> rows(home) == before - 1);
        // Once deleted, a details request for post 101 no longer succeeds.
        assertFalse(WSUtils.INSTANCE.getPostClient().getPostDetails(WSUtils.INSTANCE.getHeaders(), 101, "post")
                .execute().isSuccessful());
    }

    @Test
    public void othersPostMenuReportsPostsAndAdvertisementsAndCopiesTheLink() throws IOException {
        signIn("leo@example.com", "member123");
        addMusicPosts(1); // a seventh Music post brings the second, video, advertisement
        HomeActivity home = home();
        tap(row(home, 1).findViewById(R.id.ibMenuDots)); // Ava's post 101
        // On someone else's post the delete row is hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.llDeletePost).getVisibility());
        tapInDialog(R.id.tvCpoyLink);
        ClipboardManager clipboard = (ClipboardManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the post's link, carrying its id as POST_ID=101.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("POST_ID=101"));

        // A report goes through the same steps each time: open the menu, choose report, pick a
        // reason, confirm, then wait for the thank-you message.
        tap(row(home, 1).findViewById(R.id.ibMenuDots));
        tapInDialog(R.id.tvReportFeed);
        tapInDialog(R.id.tvReport1);
        confirm();
        waitFor(() -> texts(home).contains("Thank you, the post has been reported."));

        tap(row(home, 7).findViewById(R.id.ibMenuDots)); // the video advertisement
        tapInDialog(R.id.tvReportFeed);
        tapInDialog(R.id.tvReport2);
        confirm();
        // The same steps on an advertisement's row end with the advertisement's own thank-you
        // text.
        waitFor(() -> texts(home).contains("Thank you, the advertisement has been reported."));
    }
}
