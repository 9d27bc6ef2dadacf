/*
 * Drives the comments screen the way a signed-in user would, opened on top of the home screen, and
 * checks both what it shows and what the server holds afterwards. The open helper signs in and
 * builds home once per test, then launches comments for a post and catches the new fragment
 * through a lifecycle callback. The listener records the comment count and like state the screen
 * reports back to whoever opened it. serverComments and addComment call the post web service
 * directly to read or seed comments, and row waits until a list row exists.
 */
package com.pritator.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.pritator.AppTest;
import com.pritator.R;
import com.pritator.activity.FullScreenImageActivity;
import com.pritator.activity.HomeActivity;
import com.pritator.activity.PlayVideoActivity;
import com.pritator.fragment.CommentsFragment;
import com.pritator.model.comments.CommentsModel;
import com.pritator.model.comments.TagModel;
import com.pritator.model.comments.addComment.PostCommentReqModel;
import com.pritator.util.Preference;
import com.pritator.webservice.WSUtils;
import java.io.IOException;
import java.util.List;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The comments screen (CommentsFragment with its comment, reply and tag adapters). */
public class CommentsTest extends AppTest {
    /**
     * Set by the first open call in a test and reused by later ones, so a test can open several
     * posts on the same home screen.
     */
    private HomeActivity home;
    /**
     * The fragment the next comments screen is launched from: at first the home fragment, then the
     * last comments screen opened, so each open stacks on the one before it.
     */
    private Fragment top;
    /**
     * Starts at -1 so that a wait for a real count cannot pass before the screen has reported one.
     */
    private int toldCount = -1;
    /**
     * Stays null until the screen reports a like change, and the waits compare it with
     * Boolean.TRUE or Boolean.FALSE, so null never matches.
     */
    private Boolean toldLiked;

    /**
     * Given to launchComments; it keeps only the latest count and like state and ignores the
     * position.
     */
    private final CommentsFragment.OnCommentListener caller = new CommentsFragment.OnCommentListener() {
        @Override
        public void onCommentCountUpdate(int position, int newCommentCount) {
            toldCount = newCommentCount;
        }

        @Override
        public void onLikeStatusUpdate(int position, int newLikeCount, boolean isLike) {
            toldLiked = isLike;
        }
    };

    /** Opens a post's comments the way a notification does, on top of the home screen. */
    private View open(String email, int postId, String type) {
        // Only the first open signs in: an e-mail starting with max uses the follower password and
        // any other e-mail uses the member password.
        if (home == null) {
            signIn(email, email.startsWith("max") ? "follower123" : "member123");
            home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("HomeFragment") != null);
            top = home.getSupportFragmentManager().findFragmentByTag("HomeFragment");
        }
        CommentsFragment[] opened = new CommentsFragment[1];
        // Registered before the launch, so the callback sees the comments fragment when its view
        // is created and stores it in this call's own array.
        home.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(androidx.fragment.app.FragmentManager fm, Fragment f, View v, android.os.Bundle b) {
                if (f instanceof CommentsFragment) opened[0] = (CommentsFragment) f;
            }
        }, false);
        home.launchComments(type, postId, top, 3, caller);
        waitFor(() -> opened[0] != null);
        top = opened[0];
        View v = opened[0].requireView();
        // Loading is over once either the scrolling post view or the empty view is visible; the
        // empty view is what a post that fails to load leaves on screen.
        waitFor(() -> v.findViewById(R.id.svMain).getVisibility() == View.VISIBLE
                || v.findViewById(R.id.layout_empty_view_llMain).getVisibility() == View.VISIBLE);
        return v;
    }

    /**
     * Reads the first page of a post's comments straight from the server. An IOException becomes
     * an AssertionError, so the method can be used inside waitFor conditions with no throws
     * clause.
     */
    private static List<CommentsModel> serverComments(int postId) {
        try {
            return WSUtils.INSTANCE.getPostClient().getPostComments(WSUtils.INSTANCE.getHeaders(), postId, 1, "post")
                    .execute().body().getData().getComments();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Sends a top-level comment with the current session's headers, so the caller must already be
     * signed in.
     */
    private static void addComment(int postId, String text) throws IOException {
        PostCommentReqModel req = new PostCommentReqModel(postId);
        req.setComment(text);
        req.setType("post");
        WSUtils.INSTANCE.getPostClient().postComment(WSUtils.INSTANCE.getHeaders(), req).execute();
    }

    /**
     * Waits until the given adapter position has a view holder before returning its view; until
     * then the lookup would return null.
     */
    private static View row(View screen, int position) {
        RecyclerView rv = screen.findViewById(R.id.rvComments);
        waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void postShowsOwnerCountsAndMediaForAnotherUsersPost() {
        // A follower opening another user's image post sees both the report menu and the comment
        // box.
        View v = open("max@example.com", 101, "post");
        assertEquals("Ava Stone", text(v, R.id.tvNameCelebsPost));
        assertEquals("Studio day, new song coming soon", text(v, R.id.tvPostDetail));
        assertEquals("1", text(v, R.id.tvLikeCount));
        assertEquals("3", text(v, R.id.tvCommentCount));
        assertEquals(View.VISIBLE, v.findViewById(R.id.ibMenuDots).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.llComment).getVisibility());
        while (nextStartedActivity() != null) ;
        // Tapping the post's media starts the full-screen viewer, with the image URL in its extra.
        tap(v.findViewById(R.id.flPost));
        Intent image = nextStartedActivity();
        assertEquals(FullScreenImageActivity.class.getName(), image.getComponent().getClassName());
        assertTrue(image.getStringExtra("BUNDLE_KEY_IMAGE").endsWith("sample_image.png"));

        // This open stacks on the first comments screen and reuses the existing home and sign-in.
        View video = open("max@example.com", 102, "post");
        tap(video.findViewById(R.id.ibPlay));
        Intent play = nextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getStringExtra("KEY_VIDEO_URL").length() > 0);

        // For this post the screen hides both the comment box and the comment list.
        View closed = open("max@example.com", 106, "post");
        assertEquals(View.GONE, closed.findViewById(R.id.llComment).getVisibility());
        assertEquals(View.GONE, closed.findViewById(R.id.rvComments).getVisibility());
    }

    @Test
    public void ownPostHidesReportAndLongTextCollapsesWithMoreAndLess() throws IOException {
        signIn("ava@example.com", "member123");
        String longText = "A long description that goes on and on about the day in the studio, the band, "
                + "the new song and the tour that starts next month in many cities.";
        MediaType text = MediaType.parse("text/plain");
        // Creates a post as the member through the multipart endpoint, so the member opens their
        // own post below.
        WSUtils.INSTANCE.getPostClient().createPost(WSUtils.INSTANCE.getHeaders(), RequestBody.create(text, "Image"),
                RequestBody.create(text, longText), RequestBody.create(text, "1"), RequestBody.create(text, "1"),
                MultipartBody.Part.createFormData("file_name", "a.png", RequestBody.create(MediaType.parse("image/png"), new byte[] {1, 2})),
                RequestBody.create(text, "64"), RequestBody.create(text, "64")).execute();
        // The first entry of the returned list is taken to be the post just created.
        int id = WSUtils.INSTANCE.getPostClient().getPostList(WSUtils.INSTANCE.getHeaders(), 1, 1).execute()
                .body().getData().getData().get(0).getId();

        View v = open("ava@example.com", id, "post");
        assertEquals(View.GONE, v.findViewById(R.id.ibMenuDots).getVisibility());
        TextView detail = v.findViewById(R.id.tvPostDetail);
        // The collapsed text ends in a clickable "more", and calling that span's onClick expands
        // the text so that it ends in "less".
        waitFor(() -> detail.getText().toString().endsWith("more"));
        ClickableSpan more = ((Spanned) detail.getText()).getSpans(0, detail.length(), ClickableSpan.class)[0];
        more.onClick(detail);
        waitFor(() -> detail.getText().toString().endsWith("less"));
        assertTrue(detail.getText().toString().startsWith(longText));
    }

    @Test
    public void commentsComeInPagesAsTheListScrolls() throws IOException {
        signIn("max@example.com", "follower123");
        for (int i = 1; i <= 11; i++) addComment(109, "Comment " + i);
        View v = open("max@example.com", 109, "post");
        RecyclerView rv = v.findViewById(R.id.rvComments);
        // Both the adapter's item count and the number of laid-out rows must reach all eleven
        // comments.
        waitFor(() -> rv.getAdapter().getItemCount() == 11 && rv.getChildCount() == 11);
        // The newest comment comes first, so the first one written lands at the last position, 10.
        assertEquals("Comment 1", text(row(v, 10), R.id.tvComment));
    }

    @Test
    public void commentWithMentionIsSentWithItsTagsAndShownFirst() {
        View v = open("max@example.com", 101, "post");
        EditText et = v.findViewById(R.id.etPostComment);
        // A comment made only of spaces must not be sent, so the server still holds two top-level
        // comments afterwards.
        et.setText("   ");
        tap(v.findViewById(R.id.tvPost));
        waitFor(() -> true);
        assertEquals(2, serverComments(101).size());

        et.setText("");
        // After "@le" is typed, the flipper must switch to child 1, the tag list, with exactly one
        // matching user.
        et.getText().insert(0, "Great @le");
        RecyclerView tags = v.findViewById(R.id.rvTags);
        ViewFlipper flipper = v.findViewById(R.id.vfMain);
        waitFor(() -> flipper.getDisplayedChild() == 1 && tags.getChildCount() == 1);
        tap(tags.getChildAt(0).findViewById(R.id.llTagParent));
        // Picking the match replaces "@le" with that user's full name.
        assertTrue(et.getText().toString().startsWith("Great Leo Park"));
        tap(v.findViewById(R.id.tvPost));
        // The count reported through the listener rising from 3 to 4 marks that the comment was
        // posted.
        waitFor(() -> toldCount == 4);

        CommentsModel sent = serverComments(101).get(0);
        assertEquals("Great Leo Park", sent.getComment());
        TagModel tag = sent.getCommentTags().get(0);
        assertEquals("2", tag.getTaggedUserId());
        // The tag starts at 6, the length of "Great ", and ends at 14, which is 6 plus the 8
        // characters of the inserted name and also the full length of the comment.
        assertEquals(6, tag.getStartPos());
        assertEquals(14, tag.getEndPosition());
        assertEquals("Great Leo Park", text(row(v, 0), R.id.tvComment));
        assertEquals("4", text(v, R.id.tvCommentCount));
        assertEquals("", et.getText().toString());

        StringBuilder longText = new StringBuilder();
        // 295 letters plus " @le" makes 299 characters, and picking the 8-character name in place
        // of "@le" would bring it to 304. The pick is therefore refused with the character-limit
        // toast, and the text stays at 299.
        for (int i = 0; i < 295; i++) longText.append('a');
        et.getText().insert(0, longText + " @le");
        waitFor(() -> flipper.getDisplayedChild() == 1 && tags.getChildCount() == 1);
        tap(tags.getChildAt(0).findViewById(R.id.llTagParent));
        assertEquals(home.getString(R.string.aler_char_limit), ShadowToast.getTextOfLatestToast());
        assertEquals(299, et.getText().length());
    }

    @Test
    public void repliesLikesAndShowHideReachTheirHandlers() {
        View v = open("max@example.com", 101, "post");
        // row 0: Sam's "Love this" (303); row 1: Max's comment (301) with Ava's reply (302)
        tap(row(v, 1).findViewById(R.id.row_comments_tvshowReply));
        waitFor(() -> row(v, 1).findViewById(R.id.rvReply).getVisibility() == View.VISIBLE);
        assertEquals("Hide reply", text(row(v, 1), R.id.row_comments_tvshowReply));

        RecyclerView replies = row(v, 1).findViewById(R.id.rvReply);
        waitFor(() -> replies.getChildCount() == 1);
        tap(replies.getChildAt(0).findViewById(R.id.tbReplyLike));
        // The reply's like is checked on the server's copy: the second comment's first reply.
        waitFor(() -> serverComments(101).get(1).getReplies().get(0).is_like());

        tap(row(v, 0).findViewById(R.id.tbCommentLike));
        waitFor(() -> serverComments(101).get(0).is_like());
        waitFor(() -> text(row(v, 0), R.id.tvCommentLikeCount).equals("1"));
        // The screen flips its own like when the server's answer arrives: the next tap must find it flipped.
        waitFor(() -> ((List<CommentsModel>) ReflectionHelpers.getField(top, "commentModels")).get(0).is_like());
        // This second tap undoes the like, and the server must record that as well.
        tap(row(v, 0).findViewById(R.id.tbCommentLike));
        waitFor(() -> !serverComments(101).get(0).is_like());

        EditText et = v.findViewById(R.id.etPostComment);
        // Replying to a comment fills the input with the commenter's name, and posting then adds a
        // reply under that comment instead of a new comment.
        tap(row(v, 0).findViewById(R.id.tvReplyOnComments));
        assertTrue(et.getText().toString().startsWith("Sam Reed"));
        tap(v.findViewById(R.id.tvPost));
        waitFor(() -> serverComments(101).get(0).getReplies().size() == 1);
        waitFor(() -> text(row(v, 0), R.id.row_comments_tvshowReply).equals("Show 1 reply"));

        RecyclerView replies1 = row(v, 1).findViewById(R.id.rvReply);
        waitFor(() -> replies1.getChildCount() == 1);
        // Replying to a reply puts the new reply under the same parent comment, which brings it to
        // two replies.
        tap(replies1.getChildAt(0).findViewById(R.id.tvReply));
        assertTrue(et.getText().toString().startsWith("Ava Stone"));
        tap(v.findViewById(R.id.tvPost));
        waitFor(() -> serverComments(101).get(1).getReplies().size() == 2);

        // Each tap on the post's like is reported through the listener. After the unlike, the
        // count view turns invisible, and after the like it shows 1 again.
        tap(v.findViewById(R.id.tbLike));
        waitFor(() -> Boolean.FALSE.equals(toldLiked));
        assertEquals(View.INVISIBLE, v.findViewById(R.id.tvLikeCount).getVisibility());
        tap(v.findViewById(R.id.tbLike));
        waitFor(() -> Boolean.TRUE.equals(toldLiked));
        assertEquals("1", text(v, R.id.tvLikeCount));
    }

    @Test
    public void rowsDrawnAgainForAFollowerDropTheMembersCheckMark() throws IOException {
        signIn("max@example.com", "follower123");
        PostCommentReqModel reply = new PostCommentReqModel(101);
        reply.setComment("Thanks for the reply");
        reply.setType("post");
        // This makes the follower's reply the second reply under that comment, which is why two
        // replies are expected below.
        reply.setParent_id(301); // after Ava's reply to Max's comment
        WSUtils.INSTANCE.getPostClient().postComment(WSUtils.INSTANCE.getHeaders(), reply).execute();
        Preference.Companion.getInstance().clearAllData();
        signIn("ava@example.com", "member123");
        // The member's new comment is the newest, so it sits at row 0.
        addComment(101, "Thank you all"); // shown first, above Sam's and Max's
        Preference.Companion.getInstance().clearAllData();
        // home is still null in this test, so open signs in as the follower after the stored data
        // was cleared.
        View v = open("max@example.com", 101, "post");
        RecyclerView rv = v.findViewById(R.id.rvComments);
        // Waiting for row 1 also makes sure that row 0 has been laid out.
        row(v, 1);
        RecyclerView.ViewHolder ava = rv.findViewHolderForAdapterPosition(0);
        TextView name = ava.itemView.findViewById(R.id.row_comments_tvNameCelebs);
        // Index 2 of the compound drawables is the right-hand one, which the member's name
        // carries.
        assertNotNull(name.getCompoundDrawables()[2]);
        // Rebinding the same holder with the follower's comment at position 1 must clear that
        // drawable and not keep it from the earlier bind.
        rv.getAdapter().bindViewHolder(ava, 1);
        assertNull(name.getCompoundDrawables()[2]);

        tap(row(v, 2).findViewById(R.id.row_comments_tvshowReply));
        RecyclerView replies = row(v, 2).findViewById(R.id.rvReply);
        waitFor(() -> replies.getChildCount() == 2);
        RecyclerView.ViewHolder avaReply = replies.findViewHolderForAdapterPosition(0);
        TextView replyName = avaReply.itemView.findViewById(R.id.tvNameCelebs);
        assertNotNull(replyName.getCompoundDrawables()[2]);
        // The same rule holds for the reply adapter: rebinding with the follower's reply must drop
        // the mark.
        replies.getAdapter().bindViewHolder(avaReply, 1);
        assertNull(replyName.getCompoundDrawables()[2]);
    }

    @Test
    public void reportTheAuthorAndShareThePostLink() {
        View v = open("max@example.com", 101, "post");
        tap(v.findViewById(R.id.ibMenuDots));
        // The menu opens a dialog with a report option, and the positive button of its confirm
        // dialog sends the report.
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.tvReportMember).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> texts(home).contains("Thank you, the user has been reported."));

        while (nextStartedActivity() != null) ;
        // Sharing starts a chooser whose wrapped intent carries a link naming the post id and the
        // Details target.
        tap(v.findViewById(R.id.ibShare));
        Intent chooser = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.contains("POST_ID=101") && link.contains("NAV_TO=Details"));
    }

    @Test
    public void retryingAFailedPostHidesItsProgressAgain() {
        // This post fails to load, so the empty view is what the screen shows.
        View v = open("max@example.com", 999, "post");
        View empty = v.findViewById(R.id.layout_empty_view_llMain);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // Tapping the empty view retries the load; once the retry fails again, the empty view must
        // come back with the progress hidden.
        tap(empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, v.findViewById(R.id.layout_pbProgress).getVisibility());
        // The window must not keep FLAG_NOT_TOUCHABLE after the failed retry, or the screen would
        // take no further touches.
        assertFalse((home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
    }
}
