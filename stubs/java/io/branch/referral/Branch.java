// Stand-in for the Branch deep-link SDK's Branch (the SDK and its service are not served here).
// A session hands back the parameters of the link the activity was opened with: the query
// parameters of its intent data (the links BranchUniversalObject.getShortUrl builds carry the
// link's control parameters there). No referrals, installs or analytics.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    private static Branch instance;

    private JSONObject latestReferringParams = new JSONObject();
    private JSONObject firstReferringParams = new JSONObject();

    private Branch() {
    }

    public static void enableDebugMode() {
    }

    public static synchronized Branch getAutoInstance(Context context) {
        return getInstance();
    }

    public static synchronized Branch getInstance() {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    public boolean initSession(final BranchReferralInitListener callback, Uri data, Activity activity) {
        final JSONObject params = linkParams(data);
        latestReferringParams = params;
        if (firstReferringParams.length() == 0) {
            firstReferringParams = params;
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onInitFinished(copy(params), null);
                }
            });
        }
        return true;
    }

    public JSONObject getLatestReferringParams() {
        return copy(latestReferringParams);
    }

    public JSONObject getFirstReferringParams() {
        return copy(firstReferringParams);
    }

    private static JSONObject linkParams(Uri data) {
        JSONObject params = new JSONObject();
        if (data == null || !data.isHierarchical()) {
            return params;
        }
        try {
            for (String name : data.getQueryParameterNames()) {
                params.put(name, data.getQueryParameter(name));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return params;
    }

    private static JSONObject copy(JSONObject params) {
        try {
            return new JSONObject(params.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
