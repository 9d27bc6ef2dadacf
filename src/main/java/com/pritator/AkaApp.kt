/*
 * Application class that owns the app's shared ExoPlayer download machinery and sets up app-wide
 * behaviour at startup. It creates a database provider, a SimpleCache under the files directory,
 * and a DownloadManager with its DownloadTracker lazily on first use, then keeps them in fields
 * for the life of the process. Downloads write into that cache through an HTTP source, while
 * buildDataSourceFactory only reads back from it. onCreate must run first: it stores the instance
 * that getInstance returns and the user agent the HTTP factories use, then secures every activity
 * window and starts Branch.
 */
package com.pritator

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.view.WindowManager
import com.pritator.downloadservice.DownloadTracker
import com.bumptech.glide.request.target.ViewTarget
import com.crashlytics.android.Crashlytics
import com.google.android.exoplayer2.database.DatabaseProvider
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.offline.ActionFileUpgradeUtil
import com.google.android.exoplayer2.offline.DefaultDownloadIndex
import com.google.android.exoplayer2.offline.DefaultDownloaderFactory
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.ui.DownloadNotificationHelper
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.FileDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.util.Log
import com.google.android.exoplayer2.util.Util
import io.branch.referral.Branch
import io.fabric.sdk.android.Fabric
import java.io.File
import java.io.IOException

class AkaApp : Application() {

    /**
     * Resolved once to the app's internal files directory, which holds both the cache folder and
     * the legacy action files.
     */
    private var downloadDirectory: File? = null
    private var downloadCache: Cache? = null
    private var _downloadManager: DownloadManager? = null;
    private var _downloadTracker: DownloadTracker? = null;

    private var _downloadNotificationHelper: DownloadNotificationHelper?= null;
    private var _customDownloadNotificationHelper: DownloadExoPlayerNotificationUtil?= null;

    /**
     * The cache and the download index share this provider, so both keep their metadata in the
     * same ExoPlayer database.
     */
    private var databaseProvider: DatabaseProvider? = null

    /**
     * Returns a new [HttpDataSource.Factory] using the app's user agent.
     */
    private fun buildHttpDataSourceFactory(): HttpDataSource.Factory {
        // Depends on userAgent, which onCreate fills in; a call made before that passes null.
        return DefaultHttpDataSourceFactory(userAgent)
    }

    /**
     * Returns a [DataSource.Factory].
     */
    fun buildDataSourceFactory(): DataSource.Factory {
        // Local and network URIs go through DefaultDataSourceFactory. It is wrapped so that
        // content already in the download cache is served from disk first.
        val upstreamFactory =
            DefaultDataSourceFactory(this, buildHttpDataSourceFactory())
        return buildReadOnlyCacheDataSource(upstreamFactory, getDownloadCache())
    }

    /**
     * Cached spans are read through FileDataSource. The null sink factory means fetched data is
     * never written back to the cache, and FLAG_IGNORE_CACHE_ON_ERROR makes a failing cache read
     * fall back to upstream.
     */
    private fun buildReadOnlyCacheDataSource(
        upstreamFactory: DefaultDataSourceFactory, cache: Cache ): CacheDataSourceFactory {
        return CacheDataSourceFactory(
            cache,
            upstreamFactory,
            FileDataSource.Factory(),
            /* cacheWriteDataSinkFactory= */ null,
            CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR,
            /* eventListener= */ null);
    }

    /**
     * Synchronized so two threads can't each build a SimpleCache over the same downloads folder,
     * since SimpleCache locks its directory and a second instance would fail. NoOpCacheEvictor
     * keeps downloaded content until it is removed explicitly.
     */
    @Synchronized
    private fun getDownloadCache(): Cache {
        if (downloadCache == null) {
            val downloadContentDirectory =
                File(getDownloadDirectory(), DOWNLOAD_CONTENT_DIRECTORY)
            downloadCache =
                SimpleCache(
                    downloadContentDirectory, NoOpCacheEvictor(), getDatabaseProvider())
        }
        return downloadCache!!
    }

    private fun getDownloadDirectory(): File? {
        if (downloadDirectory == null) {
            downloadDirectory = getFilesDir()
        }
        return downloadDirectory
    }

    /**
     * Creates one helper bound to DOWNLOAD_NOTIFICATION_CHANNEL_ID on first call and reuses it
     * afterwards.
     */
    fun getDownloadNotificationHelper(): DownloadNotificationHelper {
        if (_downloadNotificationHelper ==null)
        _downloadNotificationHelper = DownloadNotificationHelper(this, DOWNLOAD_NOTIFICATION_CHANNEL_ID)
        return _downloadNotificationHelper!!
    }

    /**
     * Uses the same lazy pattern as getDownloadNotificationHelper, with the app's own notification
     * util on the same channel.
     */
    val customDownloadNotificationHelper: DownloadExoPlayerNotificationUtil get() {
        if (_customDownloadNotificationHelper == null)
        _customDownloadNotificationHelper = DownloadExoPlayerNotificationUtil(this, DOWNLOAD_NOTIFICATION_CHANNEL_ID)
        return _customDownloadNotificationHelper!!
    }

    /**
     * Reading either downloadManager or downloadTracker first triggers initDownloadManager, which
     * creates both together, so the non-null assertions hold afterwards.
     */
    val downloadManager: DownloadManager get() {
        initDownloadManager()
        return _downloadManager!!
    }

    val downloadTracker: DownloadTracker get() {
        initDownloadManager()
        return _downloadTracker!!
    }

    @Synchronized
    private fun initDownloadManager() {
        if (_downloadManager == null) {
            val downloadIndex = DefaultDownloadIndex(getDatabaseProvider())
            // Legacy action files are migrated into the index before the DownloadManager reads it.
            // Entries from "actions" keep their state, while those from "tracked_actions" are
            // imported as already completed.
            upgradeActionFile(DOWNLOAD_ACTION_FILE, downloadIndex,  /* addNewDownloadsAsCompleted= */false)
            upgradeActionFile(DOWNLOAD_TRACKER_ACTION_FILE,  downloadIndex,  /* addNewDownloadsAsCompleted= */true)
            // Downloads fetch over HTTP and write into the shared download cache.
            val cacheDataSourceFactory = CacheDataSource.Factory()
                .setCache(getDownloadCache()).setUpstreamDataSourceFactory(buildHttpDataSourceFactory())

            // Passing Runnable::run as the executor runs download tasks inline on the calling
            // thread instead of in a separate pool.
            _downloadManager = DownloadManager(
                this,downloadIndex, DefaultDownloaderFactory(cacheDataSourceFactory, Runnable::run)
            )

            // The tracker receives the read-only factory over the same cache the manager writes
            // to.
            _downloadTracker = DownloadTracker(
                this,buildDataSourceFactory(),_downloadManager!!)
        }
    }

    /**
     * Imports one legacy action file into the index and deletes it; the arguments ask for deletion
     * even when the upgrade fails.
     */
    private fun upgradeActionFile(
        fileName: String, downloadIndex: DefaultDownloadIndex, addNewDownloadsAsCompleted: Boolean) {
        try {
            ActionFileUpgradeUtil.upgradeAndDelete(
                File(getDownloadDirectory(), fileName),  /* downloadIdProvider= */
                null,
                downloadIndex,  /* deleteOnFailure= */
                true,
                addNewDownloadsAsCompleted
            )
        } catch (e: IOException) {
            // A failure is only logged, so download setup carries on without the old entries.
            Log.e(TAG, "Failed to upgrade action file: $fileName", e)
        }
    }

    /**
     * Not synchronized itself, but only reached from the synchronized cache and manager setup.
     */
    private fun getDatabaseProvider(): DatabaseProvider {
        if (databaseProvider == null) {
            databaseProvider = ExoDatabaseProvider(this)
        }
        return databaseProvider!!
    }

    companion object {
        private const val TAG = "DemoApplication"
        private const val DOWNLOAD_ACTION_FILE = "actions"
        private const val DOWNLOAD_CONTENT_DIRECTORY = "downloads"
        private const val DOWNLOAD_TRACKER_ACTION_FILE = "tracked_actions"
        const val DOWNLOAD_NOTIFICATION_CHANNEL_ID = "download_channel"

        /**
         * Throws until onCreate has stored the instance in akaApp.
         */
        fun getInstance(): AkaApp = akaApp ?: throw UninitializedPropertyAccessException("akaApp")

        private var akaApp: AkaApp? = null
    }

    private var userAgent: String? = null

    override fun onCreate() {
        super.onCreate()
        Fabric.with(this, Crashlytics())
        akaApp = this
        // Built from the app name; every HTTP data source factory created afterwards uses it.
        userAgent = Util.getUserAgent(this, getString(R.string.app_name))
        // Makes Glide store its request under this id, so views can still use their plain tag.
        ViewTarget.setTagId(R.id.imageGlide)

        // Disables screenshots on every activity
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            // FLAG_SECURE is applied as each activity is created, which blocks screenshots and
            // screen recording of its window.
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { if (activity != null) {
                activity.window?.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE)
            } else { } }

            override fun onActivityResumed(activity: Activity?) {}

            override fun onActivityStarted(activity: Activity?) {}

            override fun onActivityDestroyed(activity: Activity?) {}

            override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {}

            override fun onActivityStopped(activity: Activity?) {}

            override fun onActivityPaused(activity: Activity?) {}
        })
        // Debug mode is switched on before the Branch instance is created.
        Branch.enableDebugMode()
        Branch.getAutoInstance(this)

        val root = getFilesDir()
        // Integer division to megabytes: 64 GiB of total space (68,719,476,736 bytes) logs 65536.
        val totalSpace = root.absoluteFile.totalSpace / (1024 * 1024)
        Log.e("freee",totalSpace.toString())
        Log.e("fren spac",getAvailableInternalMemorySize().toString())

    }
    /**
     * Free bytes on the data partition, computed as blocks available to the app times block size.
     * For example, 1,000,000 blocks of 4096 bytes give 4,096,000,000.
     */
    private fun getAvailableInternalMemorySize(): Long {
        val path = Environment.getDataDirectory()
        val stat = StatFs(path.path)
        val blockSize = stat.blockSizeLong
        val availableBlocks = stat.availableBlocksLong
        return availableBlocks * blockSize
    }
}
