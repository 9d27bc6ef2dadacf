package com.pritator.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.pritator.AkaApp;
import com.pritator.AppTest;
import com.pritator.R;
import com.pritator.activity.HomeActivity;
import com.pritator.activity.PlayVideoActivity;
import com.pritator.downloadservice.DownloadTracker;
import com.pritator.downloadservice.MyDownloadVideoService;
import com.pritator.util.Constants;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

public class OfflineVideosTest extends AppTest {
    private ServiceController<MyDownloadVideoService> service;
    private int startId;

    /** Hands the download service the commands the app sent it, as the system would. */
    private void runServiceCommands() {
        Intent command;
        while ((command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(MyDownloadVideoService.class, command).create();
            service.withIntent(command).startCommand(0, ++startId);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Opens the menu of the feed's first video post and taps one of its rows. */
    private static void tapInVideoPostMenu(HomeActivity home, int row) {
        RecyclerView feed = home.findViewById(R.id.rvPosts);
        waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 0);
        int position = 0;
        while (feed.getAdapter().getItemViewType(position) != Constants.INSTANCE.getVIEW_TYPE_VIDEO()) position++;
        feed.scrollToPosition(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder holder = feed.findViewHolderForAdapterPosition(position);
        tap(holder.itemView.findViewById(R.id.ibMenuDots));
        Dialog menu = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, ((View) menu.findViewById(row).getParent()).getVisibility());
        tap(menu.findViewById(row));
    }

    @Test
    public void videoIsDownloadedListedPlayedAndDeletedOrCancelled() {
        signIn("ava@example.com", "member123");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        DownloadTracker tracker = AkaApp.Companion.getInstance().getDownloadTracker();

        tapInVideoPostMenu(home, R.id.tvDownload);
        runServiceCommands();
        waitFor(() -> tracker.getDownloads().size() == 1 && tracker.isDownloaded(tracker.getDownloads().get(0))
                && !tracker.isDownloadedStateDownloading(tracker.getDownloads().get(0)));
        Uri video = tracker.getDownloads().get(0);
        assertTrue(video.toString().startsWith(backend.baseUrl() + "/media/"));
        assertTrue(tracker.getDownloadVideoSize(video) > 0);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        Notification done = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        assertEquals(home.getString(R.string.exo_download_completed), done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1", ((TextView) home.findViewById(R.id.tvDownloadCoun)).getText().toString());

        // Tapping the done notification opens My Downloads, which lists the video with its size.
        Intent fromNotification = shadowOf(done.contentIntent).getSavedIntent();
        HomeActivity reopened = Robolectric.buildActivity(HomeActivity.class, fromNotification).setup().get();
        waitFor(() -> reopened.getSupportFragmentManager().findFragmentByTag("MyDownloadFragment") != null);
        View downloads = reopened.getSupportFragmentManager().findFragmentByTag("MyDownloadFragment").requireView();
        RecyclerView list = downloads.findViewById(R.id.rvItems);
        waitFor(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertFalse(((TextView) row.findViewById(R.id.tvVideoLength)).getText().toString().isEmpty());

        tap(row);
        Intent play = nextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(video.toString(), play.getStringExtra("KEY_VIDEO_URL"));
        assertTrue(play.getBooleanExtra("MyDownload_Screen", false));

        tap(downloads.findViewById(R.id.ivEdit));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        tap(list.getChildAt(0).findViewById(R.id.imageViewDelete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runServiceCommands();
        waitFor(() -> tracker.getDownloads().isEmpty());
        assertEquals(View.VISIBLE, downloads.findViewById(R.id.viewNoData).getVisibility());

        // A download still on its way offers "Cancel download", which removes it.
        AkaApp.Companion.getInstance().getDownloadManager().pauseDownloads();
        tapInVideoPostMenu(home, R.id.tvDownload);
        runServiceCommands();
        waitFor(() -> tracker.getDownloads().size() == 1);
        tapInVideoPostMenu(home, R.id.tvCancelDownload);
        runServiceCommands();
        waitFor(() -> tracker.getDownloads().isEmpty());
    }
}
