// Stand-in for the Facebook SDK's FacebookSdk (the SDK is not served here): only the cache
// directory, which is the application's own cache directory.
package com.facebook;

import android.app.ActivityThread;

import java.io.File;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static File getCacheDir() {
        return ActivityThread.currentApplication().getCacheDir();
    }
}
