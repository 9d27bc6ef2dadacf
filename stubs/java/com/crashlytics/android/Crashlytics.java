// Stand-in for Crashlytics (Fabric's crash reporting, shut down and not served here): it reports
// nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
