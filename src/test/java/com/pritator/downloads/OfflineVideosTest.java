/*
 * Robolectric tests drive the offline-video flow end to end. A video post's menu queues a
 * download. runServiceCommands feeds the intents the app starts for MyDownloadVideoService into
 * one Robolectric-built service. The tests then poll the download tracker, notifications, lists
 * and players. The controller and startId fields belong to the running test and are reused by
 * every command it delivers. forgetTheServiceHelper empties the library's static helper map after
 * each test, so the next test's service binds to that test's download manager. A download only
 * progresses once validateNetwork has run; the cancel test skips it so its download stays queued.
 */
package com.pritator.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.pritator.AkaApp;
import com.pritator.AppTest;
import com.pritator.R;
import com.pritator.activity.HomeActivity;
import com.pritator.activity.PlayOfflineVideoActivity;
import com.pritator.activity.PlayVideoActivity;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import android.net.Uri;
import stub.backend.BackendServer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.pritator.downloadservice.DownloadTracker;
import com.pritator.downloadservice.DownloadVideoDao;
import com.pritator.downloadservice.DownloadVideoDatabase;
import com.pritator.util.Preference;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.List;
import com.pritator.downloadservice.MyDownloadVideoService;
import com.pritator.fragment.MyDownloadFragment;
import com.pritator.util.Constants;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public class OfflineVideosTest extends AppTest {
    /**
     * Set either directly by a test or by the first matching command in runServiceCommands, then
     * reused so every later command reaches the same service instance.
     */
    private ServiceController<MyDownloadVideoService> service;
    /**
     * Pre-incremented before each onStartCommand, so the first command gets id 1 and each later
     * one a larger id.
     */
    private int startId;

    /** The download service keeps its helper, bound to one test's download manager, in a static map. */
    @After
    public void forgetTheServiceHelper() throws ReflectiveOperationException {
        // The field is static, hence get(null) below; if the library has no field by this name,
        // getDeclaredField throws and the teardown fails.
        java.lang.reflect.Field helpers = DownloadService.class.getDeclaredField("downloadManagerHelpers");
        helpers.setAccessible(true);
        ((java.util.Map<?, ?>) helpers.get(null)).clear();
    }

    /** Hands the download service the commands the app sent it, as the system would. */
    private void runServiceCommands() {
        // Idling first lets work the app posted on the main looper send its commands before the
        // started-service queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent command;
        while ((command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Started-service intents for other components are taken off the queue and dropped.
            if (!MyDownloadVideoService.class.getName().equals(command.getComponent().getClassName())) continue;
            // Only the first command creates the service, with that command's intent; the rest go
            // through withIntent on the same controller.
            if (service == null) service = Robolectric.buildService(MyDownloadVideoService.class, command).create();
            service.withIntent(command).startCommand(0, ++startId);
        }
        // Idling again runs whatever the service posted while handling the commands, so callers
        // see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The download manager waits for a validated network, which Robolectric's does not report by default. */
    private static void validateNetwork() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Attaches the validated capabilities to whatever network the shadow reports as active.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
        // The broadcast lets receivers of the connectivity action re-read the now-validated state.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void videoIsDownloadedListedAndDeleted() {
        // Must precede the download so the manager does not hold it in the queue.
        validateNetwork();
        signIn("ava@example.com", "member123");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        DownloadTracker tracker = AkaApp.Companion.getInstance().getDownloadTracker();
        // The service's notification while the video downloads, noted after the service has updated it.
        service = Robolectric.buildService(MyDownloadVideoService.class).create();
        List<Notification> progress = new ArrayList<>();
        AkaApp.Companion.getInstance().getDownloadManager().addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
                // Only changes in the downloading state add a snapshot, so progress.get(0) is the
                // notification in place at the first such change.
                if (download.state == Download.STATE_DOWNLOADING) {
                    progress.add(shadowOf(service.get()).getLastForegroundNotification());
                }
            }
        });
        downloadFromTheMenu(home);
        // Waits for a single download that is both marked downloaded and no longer reported as
        // still downloading.
        waitFor(() -> tracker.getDownloads().size() == 1 && tracker.isDownloaded(tracker.getDownloads().get(0))
                && !tracker.isDownloadedStateDownloading(tracker.getDownloads().get(0)));
        assertEquals(backend.baseUrl() + "/media/sample_video.mp4", tracker.getDownloads().get(0).toString());
        assertEquals(2321, tracker.getDownloadVideoSize(tracker.getDownloads().get(0)));
        assertEquals(home.getString(R.string.exo_download_downloading), progress.get(0).extras.getString(Notification.EXTRA_TITLE));
        waitFor(() -> home.findViewById(R.id.tvDownloadCoun).getVisibility() == View.VISIBLE);
        assertEquals("1", ((TextView) home.findViewById(R.id.tvDownloadCoun)).getText().toString());

        // Tapping the done notification opens My Downloads, which lists the video; delete removes it.
        NotificationManager notifications = home.getSystemService(NotificationManager.class);
        // The done notification is read under id 2. Its saved content intent, replayed into a
        // fresh HomeActivity below, is what brings up My Downloads.
        Notification done = shadowOf(notifications).getNotification(2);
        assertEquals(home.getString(R.string.exo_download_completed), done.extras.getString(Notification.EXTRA_TITLE));
        HomeActivity reopened = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(done.contentIntent).getSavedIntent()).setup().get();
        // The fragment is attached some time after setup, so the test polls until the fragment
        // manager holds one.
        waitFor(() -> myDownloads(reopened) != null);
        View downloads = myDownloads(reopened).requireView();
        RecyclerView list = downloads.findViewById(R.id.rvItems);
        waitFor(() -> list.getChildCount() == 1);

        // A row plays the video from the download cache.
        tap(list.getChildAt(0));
        Intent play = nextStartedActivity();
        // The row must start the player with this extra set; false is the default if it is absent.
        assertTrue(play.getBooleanExtra("MyDownload_Screen", false));
        PlayVideoActivity player = Robolectric.buildActivity(PlayVideoActivity.class, play).setup().get();
        Player playing = ((PlayerView) player.findViewById(R.id.video_player_view)).getPlayer();
        waitFor(() -> playing.getDuration() > 0); // the video has loaded
        player.finish();
        // The edit toggle comes first, and the idle lets the list rebind before the row's delete
        // button is looked up.
        tap(downloads.findViewById(R.id.ivEdit));
        shadowOf(Looper.getMainLooper()).idle();
        // The row view is kept so it can be clicked after the delete has been confirmed.
        View row = list.getChildAt(0);
        tap(row.findViewById(R.id.imageViewDelete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands on its answer: the row starts to leave the list
        while (nextStartedActivity() != null) ;
        row.performClick(); // the row on its way out plays nothing
        assertNull(nextStartedActivity());
        // Delivers the command the confirmed delete sent, so the tracker can drop the download.
        runServiceCommands();
        waitFor(() -> tracker.getDownloads().isEmpty());
        assertEquals(View.VISIBLE, downloads.findViewById(R.id.viewNoData).getVisibility());
    }

    /**
     * A second download, from another server: its done notification names it, the service listens to
     * the download manager once, and the offline player plays it from the cache once that server stops.
     */
    @Test
    public void eachDoneNotificationNamesItsVideoAndTheOfflinePlayerNeedsNoServer() throws Exception {
        // Same setup as the first test: a validated network, the same account and a fresh home
        // screen.
        validateNetwork();
        signIn("ava@example.com", "member123");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        DownloadTracker tracker = AkaApp.Companion.getInstance().getDownloadTracker();
        NotificationManager notifications = home.getSystemService(NotificationManager.class);
        downloadFromTheMenu(home);
        waitFor(() -> shadowOf(notifications).getNotification(2) != null);
        // Keeps the first done notification's text to show below that id 2 is reused with new
        // text.
        String first = shadowOf(notifications).getNotification(2).extras.getString(Notification.EXTRA_TEXT);

        // A second server gives the second download a different base URL, and so a URI distinct
        // from the first.
        BackendServer other = BackendServer.start();
        String url = other.baseUrl() + "/media/sample_video.mp4";
        Uri second = Uri.parse(url);
        try {
            tracker.toggleDownload(null, "Second video", second, "mp4", new DefaultRenderersFactory(home));
            waitFor(() -> {
                // Each poll delivers commands sent since the last one, because they can be started
                // after toggleDownload returns.
                runServiceCommands();
                return tracker.isDownloaded(second) && !tracker.isDownloadedStateDownloading(second);
            });
        } finally {
            // Stopped in finally even if the wait fails; from here on, the video exists only in
            // the download cache.
            other.stop();
        }
        waitFor(() -> "Second video".equals(shadowOf(notifications).getNotification(2).extras.getString(Notification.EXTRA_TEXT)));
        assertNotEquals("Second video", first);
        // Reads the manager's private listener set by reflection and counts entries whose class
        // name contains TerminalStateNotificationHelper; after two downloads' worth of commands
        // there must be exactly one.
        java.lang.reflect.Field listeners = DownloadManager.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        assertEquals(1, ((java.util.Set<?>) listeners.get(AkaApp.Companion.getInstance().getDownloadManager())).stream()
                .filter(l -> l.getClass().getName().contains("TerminalStateNotificationHelper")).count());

        PlayOfflineVideoActivity offline = Robolectric.buildActivity(PlayOfflineVideoActivity.class,
                new Intent().putExtra("KEY_VIDEO_URL", url)).setup().get();
        Player playing = ((PlayerView) offline.findViewById(R.id.playerView)).getPlayer();
        // Stopping on an error as well lets the test fail at once on the assertion below instead
        // of waiting out the timeout.
        waitFor(() -> playing.getDuration() > 0 || playing.getPlayerError() != null);
        assertNull(playing.getPlayerError());
    }

    @Test
    public void queuedDownloadIsCancelledFromTheMenu() {
        // No validateNetwork here, so the download cannot start and stays queued.
        signIn("ava@example.com", "member123");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        DownloadTracker tracker = AkaApp.Companion.getInstance().getDownloadTracker();
        downloadFromTheMenu(home); // no validated network: the download waits in the queue
        waitFor(() -> tracker.getDownloads().size() == 1);
        assertTrue(tracker.isDownloadedStateDownloading(tracker.getDownloads().get(0)));

        openVideoMenu(home);
        // The dialog's root view is reached through the cancel label, and the menu rows are looked
        // up from it.
        View menu = ShadowDialog.getLatestDialog().findViewById(R.id.tvCancelDownload).getRootView();
        // While a download is queued, the menu swaps its download entry for the cancel entry.
        assertEquals(View.GONE, menu.findViewById(R.id.llDownload).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.llCancelDownload).getVisibility());
        tap(menu.findViewById(R.id.tvCancelDownload));
        // Delivers the remove command the cancel sent.
        runServiceCommands();
        waitFor(() -> tracker.getDownloads().isEmpty());
        // 0 is the value used if no user id was saved.
        int user = Preference.Companion.getInstance().get("USER_ID", 0);
        DownloadVideoDao rows = DownloadVideoDatabase.Companion.getDatabase(home).downloadVideoDao();
        // Each poll runs the DAO query on a common-pool thread and joins it, until the user's
        // saved download rows are gone.
        waitFor(() -> CompletableFuture.supplyAsync(() -> rows.getAllDownload(user)).join().isEmpty());
    }

    /** "Download" from the menu of the feed's first video post, and the commands it sends the service handed on. */
    private void downloadFromTheMenu(HomeActivity home) {
        openVideoMenu(home);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tvDownload));
        runServiceCommands();
    }

    /** Opens the menu of the feed's first video post. */
    private static void openVideoMenu(HomeActivity home) {
        RecyclerView feed = home.findViewById(R.id.rvPosts);
        // Polls until the feed has an adapter holding at least one post.
        waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 0);
        int position = 0;
        while (feed.getAdapter().getItemViewType(position) != Constants.INSTANCE.getVIEW_TYPE_VIDEO()) position++;
        feed.scrollToPosition(position);
        // Scrolling and idling lays out that position; findViewHolderForAdapterPosition returns
        // null for positions that are not laid out.
        shadowOf(Looper.getMainLooper()).idle();
        tap(feed.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.ibMenuDots));
    }

    /**
     * Returns the first MyDownloadFragment attached to the activity, or null, so callers can use
     * it as a wait condition.
     */
    private static Fragment myDownloads(HomeActivity home) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MyDownloadFragment) return fragment;
        }
        return null;
    }
}
