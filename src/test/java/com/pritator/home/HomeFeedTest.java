package com.pritator.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.pritator.AppTest;
import com.pritator.R;
import com.pritator.activity.FullScreenImageActivity;
import com.pritator.activity.HomeActivity;
import com.pritator.activity.PlayVideoActivity;
import com.pritator.fragment.CelebListHorizontalFragment;
import com.pritator.fragment.CommentsFragment;
import com.pritator.fragment.MyDownloadFragment;
import com.pritator.fragment.NotificationsFragment;
import com.pritator.fragment.ProfileSettingFragment;
import com.pritator.fragment.SerachFragment;
import com.pritator.webservice.WSUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.io.IOException;
import java.time.Duration;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The home feed: posts mixed with advertisements, the category filter, the header and opening media. */
public class HomeFeedTest extends AppTest {

    static HomeActivity openHome(String email, String password) {
        signIn(email, password);
        return home();
    }

    /** The home screen once its feed has loaded (the login's own start of it is dropped). */
    static HomeActivity home() {
        while (nextStartedActivity() != null) {
            // the screens the login started
        }
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> rows(home) > 0);
        return home;
    }

    /** Posts of the signed-in user in the first interest (Music), each an image. */
    static void addMusicPosts(int count) throws IOException {
        for (int i = 0; i < count; i++) {
            okhttp3.MediaType text = okhttp3.MediaType.parse("text/plain");
            WSUtils.INSTANCE.getPostClient().createPost(WSUtils.INSTANCE.getHeaders(),
                    RequestBody.create(text, "Image"), RequestBody.create(text, "New song " + i),
                    RequestBody.create(text, "1"), RequestBody.create(text, "1"),
                    MultipartBody.Part.createFormData("file_name", "p.png",
                            RequestBody.create(okhttp3.MediaType.parse("image/png"), new byte[] {1})),
                    RequestBody.create(text, "64"), RequestBody.create(text, "64")).execute();
        }
    }

    /** The row at position, scrolled into sight. */
    static View row(HomeActivity home, int position) {
        RecyclerView rv = home.findViewById(R.id.rvPosts);
        rv.scrollToPosition(position);
        waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static int rows(HomeActivity home) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) home.findViewById(R.id.rvPosts)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    @Test
    public void feedMixesAdvertisementsAndTheCategoryFilterReloadsIt() {
        HomeActivity home = openHome("leo@example.com", "member123");
        // First interest (Music) is chosen: six posts with an advertisement before the fourth.
        assertEquals(7, rows(home));
        assertTrue(((TextView) row(home, 3).findViewById(R.id.tvCreatedAt)).getText().toString().equals("Sponsored"));
        // The advertisement's row has no menu button; drawn again for a post (an image, as it is), it has.
        RecyclerView.ViewHolder advertisement = ((RecyclerView) home.findViewById(R.id.rvPosts)).findViewHolderForAdapterPosition(3);
        assertEquals(View.GONE, advertisement.itemView.findViewById(R.id.ibMenuDots).getVisibility());
        ((RecyclerView) home.findViewById(R.id.rvPosts)).getAdapter().bindViewHolder(advertisement, 0);
        assertEquals(View.VISIBLE, advertisement.itemView.findViewById(R.id.ibMenuDots).getVisibility());

        RecyclerView categories = home.findViewById(R.id.rvCategoryFilter);
        waitFor(() -> categories.getAdapter().getItemCount() == 6 && categories.findViewHolderForAdapterPosition(2) != null);
        tap(categories.findViewHolderForAdapterPosition(2).itemView); // Sports: three posts, no advertisement
        waitFor(() -> rows(home) == 3);

        Fragment celebs = home.getSupportFragmentManager().findFragmentByTag("HomeFragment")
                .getChildFragmentManager().findFragmentById(R.id.containerCelebs);
        assertTrue(celebs instanceof CelebListHorizontalFragment);
        waitFor(() -> texts(home).contains("Ava Stone"));

        home.onBackPressed(); // back on the first screen leaves the app
        assertTrue(home.isFinishing());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws IOException {
        signIn("leo@example.com", "member123");
        addMusicPosts(5); // 11 Music posts: ten on the first page, with three advertisements
        HomeActivity home = home();
        assertEquals(13, rows(home));
        RecyclerView rv = home.findViewById(R.id.rvPosts);
        waitFor(() -> {
            rv.scrollBy(0, 400);
            return rows(home) == 14 && rv.getAdapter().getItemId(13) == 108;
        });
    }

    @Test
    public void pullingTheFeedDownReloadsIt() throws IOException {
        HomeActivity home = openHome("leo@example.com", "member123");
        assertEquals(7, rows(home));
        addMusicPosts(1); // a seventh Music post: the feed gains it and a second advertisement
        SwipeRefreshLayout refresh = home.findViewById(R.id.scRefresh);
        waitFor(refresh::isEnabled);
        // A finger drags the top of the feed down and lets go.
        long now = SystemClock.uptimeMillis();
        float x = refresh.getWidth() / 2f;
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int y = 25; y <= 1000; y += 25) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1000, 0));
        // The spinner's settle animation, which calls the app's listener at its end, runs as frames are drawn.
        Bitmap frame = Bitmap.createBitmap(refresh.getWidth(), refresh.getHeight(), Bitmap.Config.ARGB_8888);
        waitFor(() -> {
            // A window stamps each frame's drawing time, which view animations run by; Robolectric's does not draw.
            ReflectionHelpers.setField(ReflectionHelpers.getField(refresh, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            refresh.draw(new Canvas(frame));
            return !refresh.isRefreshing();
        });
        assertEquals(9, rows(home));
        assertTrue(texts(home).contains("New song 0"));
    }

    @Test
    public void headerOpensProfileSearchNotificationsAndDownloads() {
        HomeActivity home = openHome("sam@example.com", "follower123");
        Object[][] taps = {
                {R.id.ivUserProfilePic, ProfileSettingFragment.class},
                {R.id.ibSearch, SerachFragment.class},
                {R.id.ibNotification, NotificationsFragment.class},
        };
        for (Object[] t : taps) {
            tap(home.findViewById((Integer) t[0]));
            waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(((Class<?>) t[1]).getSimpleName()) != null);
            home.getSupportFragmentManager().popBackStackImmediate();
        }
        tap(home.findViewById(R.id.ibDownloa));
        waitFor(() -> home.findViewById(R.id.viewNoData) != null
                && home.findViewById(R.id.viewNoData).getVisibility() == View.VISIBLE);
    }

    @Test
    public void openingAPostShowsItsImageOrPlaysItsVideo() {
        HomeActivity home = openHome("leo@example.com", "member123");
        tap(row(home, 0).findViewById(R.id.ivProfilPic)); // the author's picture: ava's profile
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("CelebsProfileFragment") != null);
        assertEquals("1", home.getSupportFragmentManager().findFragmentByTag("CelebsProfileFragment")
                .requireArguments().getString("POST_USER_ID"));
        home.getSupportFragmentManager().popBackStackImmediate();

        tap(row(home, 0).findViewById(R.id.flPost));
        Intent image = nextStartedActivity();
        assertEquals(FullScreenImageActivity.class.getName(), image.getComponent().getClassName());
        assertTrue(image.getStringExtra("BUNDLE_KEY_IMAGE").endsWith(".png"));

        tap(row(home, 1).findViewById(R.id.video_conainer));
        Intent video = nextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), video.getComponent().getClassName());
        assertTrue(video.getStringExtra("KEY_VIDEO_URL").endsWith(".mp4"));

        // A key the screen does not take, before its first resume has made the player, is passed on.
        PlayVideoActivity early = Robolectric.buildActivity(PlayVideoActivity.class, video).create().get();
        assertFalse(early.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        ActivityController<PlayVideoActivity> player = Robolectric.buildActivity(PlayVideoActivity.class, video).setup();
        waitFor(() -> true);
        player.get().onBackPressed();
        assertTrue(player.get().isFinishing());
    }

    @Test
    public void sharedLinkOpensThePostsComments() {
        HomeActivity home = openHome("leo@example.com", "member123");
        tap(row(home, 0).findViewById(R.id.ibShare));
        Intent chooser = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.contains("POST_ID=101"));
        // A tap while the feed is laid out again is dropped.
        View share = row(home, 0).findViewById(R.id.ibShare);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        ((RecyclerView) home.findViewById(R.id.rvPosts)).getAdapter().notifyDataSetChanged();
        share.performClick();
        assertNull(nextStartedActivity());

        // The link opens the app: the package manager finds the activity that reads its parameters.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo handler = home.getPackageManager().resolveActivity(open, 0);
        assertEquals(HomeActivity.class.getName(), handler.activityInfo.name);
        open.setClassName(home, handler.activityInfo.name);
        HomeActivity linked = Robolectric.buildActivity(HomeActivity.class, open).setup().get();
        waitFor(() -> linked.getSupportFragmentManager().findFragmentByTag("CommentsFragment") != null);
        CommentsFragment comments = (CommentsFragment) linked.getSupportFragmentManager().findFragmentByTag("CommentsFragment");
        assertEquals(101, comments.requireArguments().getInt("id"));
        assertEquals("post", comments.requireArguments().getString("HOME_POST_OR_ADVERTISEMENT"));
    }
}
