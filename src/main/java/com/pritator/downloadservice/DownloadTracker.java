package com.pritator.downloadservice;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.DownloadIndex;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The offline videos, keyed by their URL. The map is read from the DownloadManager's index once
 * and then kept current by listening to the manager; every change is made through
 * MyDownloadVideoService, which runs the downloads.
 */
public class DownloadTracker {

    private static final String TAG = "DownloadTracker";

    private final Context context;
    private final DataSource.Factory dataSourceFactory;
    private final LinkedHashMap<Uri, Download> downloads = new LinkedHashMap<>();

    public DownloadTracker(Context context, DataSource.Factory dataSourceFactory, DownloadManager downloadManager) {
        this.context = context.getApplicationContext();
        this.dataSourceFactory = dataSourceFactory;
        downloadManager.addListener(new DownloadManagerListener());
        loadDownloads(downloadManager.getDownloadIndex());
    }

    /**
     * URLs of every download the manager knows, whatever its state, in the order they were added.
     */
    public List<Uri> getDownloads() {
        return new ArrayList<>(downloads.keySet());
    }

    /**
     * True when the video is downloaded or on its way (queued, downloading); false when it is
     * unknown or its download failed.
     */
    public boolean isDownloaded(Uri uri) {
        Download download = downloads.get(uri);
        return download != null && download.state != Download.STATE_FAILED;
    }

    /**
     * True while the video's download is queued or running, i.e. can still be cancelled.
     */
    public boolean isDownloadedStateDownloading(Uri uri) {
        Download download = downloads.get(uri);
        return download != null
                && (download.state == Download.STATE_QUEUED || download.state == Download.STATE_DOWNLOADING);
    }

    /**
     * Bytes downloaded so far for the video, 0 when it is unknown.
     */
    public long getDownloadVideoSize(Uri uri) {
        Download download = downloads.get(uri);
        return download != null ? download.getBytesDownloaded() : 0;
    }

    /**
     * The request to play the video from the download cache, or null when it has no usable download.
     */
    @Nullable
    public DownloadRequest getDownloadRequest(Uri uri) {
        Download download = downloads.get(uri);
        return download != null && download.state != Download.STATE_FAILED ? download.request : null;
    }

    /**
     * Removes the video's download when it has one; otherwise starts downloading it, with {@code name}
     * kept as the request's data (the notifications show it). The {@code extension} tells the media type
     * when the URL does not; a plain file needs no track choice, so {@code fragmentManager} goes unused.
     */
    public void toggleDownload(@Nullable FragmentManager fragmentManager, String name, Uri uri, String extension,
                               RenderersFactory renderersFactory) {
        if (isDownloaded(uri)) {
            removeDownload(uri);
            return;
        }
        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(uri)
                .setMimeType(Util.getAdaptiveMimeTypeForContentType(Util.inferContentType(uri, extension)))
                .build();
        final DownloadHelper downloadHelper =
                DownloadHelper.forMediaItem(context, mediaItem, renderersFactory, dataSourceFactory);
        downloadHelper.prepare(new DownloadHelper.Callback() {
            @Override
            public void onPrepared(DownloadHelper helper) {
                DownloadService.sendAddDownload(context, MyDownloadVideoService.class,
                        helper.getDownloadRequest(Util.getUtf8Bytes(name)), false);
                helper.release();
            }

            @Override
            public void onPrepareError(DownloadHelper helper, IOException e) {
                Log.e(TAG, "Failed to start download", e);
                helper.release();
            }
        });
    }

    public void removeDownload(Uri uri) {
        Download download = downloads.get(uri);
        if (download != null) {
            DownloadService.sendRemoveDownload(context, MyDownloadVideoService.class, download.request.id, false);
        }
    }

    public void removeAllDownload() {
        DownloadService.sendRemoveAllDownloads(context, MyDownloadVideoService.class, false);
    }

    private void loadDownloads(DownloadIndex downloadIndex) {
        try (DownloadCursor loadedDownloads = downloadIndex.getDownloads()) {
            while (loadedDownloads.moveToNext()) {
                Download download = loadedDownloads.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (IOException e) {
            Log.w(TAG, "Failed to query downloads", e);
        }
    }

    private class DownloadManagerListener implements DownloadManager.Listener {

        @Override
        public void onDownloadChanged(DownloadManager downloadManager, Download download,
                                      @Nullable Exception finalException) {
            downloads.put(download.request.uri, download);
        }

        @Override
        public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
            downloads.remove(download.request.uri);
        }
    }
}
