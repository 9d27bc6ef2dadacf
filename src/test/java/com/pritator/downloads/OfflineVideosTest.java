package com.pritator.downloads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.pritator.AkaApp;
import com.pritator.AppTest;
import com.pritator.R;
import com.pritator.activity.HomeActivity;
import com.pritator.downloadservice.DownloadTracker;
import com.pritator.downloadservice.MyDownloadVideoService;
import com.pritator.fragment.MyDownloadFragment;
import com.pritator.util.Constants;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public class OfflineVideosTest extends AppTest {
    private ServiceController<MyDownloadVideoService> service;
    private int startId;

    /** Hands the download service the commands the app sent it, as the system would. */
    private void runServiceCommands() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent command;
        while ((command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!MyDownloadVideoService.class.getName().equals(command.getComponent().getClassName())) continue;
            if (service == null) service = Robolectric.buildService(MyDownloadVideoService.class, command).create();
            service.withIntent(command).startCommand(0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void videoIsDownloadedListedAndDeleted() {
        // The download manager waits for a validated network, which Robolectric's does not report by default.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        signIn("ava@example.com", "member123");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        DownloadTracker tracker = AkaApp.Companion.getInstance().getDownloadTracker();
        RecyclerView feed = home.findViewById(R.id.rvPosts);
        waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 0);
        int position = 0;
        while (feed.getAdapter().getItemViewType(position) != Constants.INSTANCE.getVIEW_TYPE_VIDEO()) position++;
        feed.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        tap(feed.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.ibMenuDots));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tvDownload));
        runServiceCommands();
        waitFor(() -> tracker.getDownloads().size() == 1 && tracker.isDownloaded(tracker.getDownloads().get(0))
                && !tracker.isDownloadedStateDownloading(tracker.getDownloads().get(0)));
        assertEquals(backend.baseUrl() + "/media/sample_video.mp4", tracker.getDownloads().get(0).toString());
        assertEquals(2321, tracker.getDownloadVideoSize(tracker.getDownloads().get(0)));

        // My Downloads, as the done notification opens it, lists the video; delete removes it.
        HomeActivity reopened = Robolectric.buildActivity(HomeActivity.class,
                new Intent(home, HomeActivity.class).putExtra("download_notification", true)).setup().get();
        waitFor(() -> myDownloads(reopened) != null);
        View downloads = myDownloads(reopened).requireView();
        RecyclerView list = downloads.findViewById(R.id.rvItems);
        waitFor(() -> list.getChildCount() == 1);
        tap(downloads.findViewById(R.id.ivEdit));
        shadowOf(Looper.getMainLooper()).idle();
        tap(list.getChildAt(0).findViewById(R.id.imageViewDelete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runServiceCommands();
        waitFor(() -> tracker.getDownloads().isEmpty());
        assertEquals(View.VISIBLE, downloads.findViewById(R.id.viewNoData).getVisibility());
    }

    private static Fragment myDownloads(HomeActivity home) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MyDownloadFragment) return fragment;
        }
        return null;
    }
}
