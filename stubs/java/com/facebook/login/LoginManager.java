// Stand-in for the Facebook SDK's LoginManager (the SDK is not served here). Logging in shows no
// Facebook screen: it reports, on the main thread, through the registered callback the account
// given by the system property "facebook.account" = "id,email,first name,last name"
// (e.g. -Dfacebook.account=1001,ann@example.com,Ann,Lee). With no account set it reports a cancel.
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {

    public static final String ACCOUNT_PROPERTY = "facebook.account";

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * The CallbackManager argument is ignored in this stub, unlike the Facebook SDK, where that
     * manager's onActivityResult hands the login result to this callback.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        final FacebookCallback<LoginResult> callback = this.callback;
        final AccessToken accessToken = accountAccessToken();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (accessToken == null) {
                    callback.onCancel();
                } else {
                    callback.onSuccess(new LoginResult(accessToken));
                }
            }
        });
    }

    /**
     * Does nothing in this stub, unlike the Facebook SDK, which clears the current access token
     * and profile.
     */
    public void logOut() {
    }

    private static AccessToken accountAccessToken() {
        String account = System.getProperty(ACCOUNT_PROPERTY);
        if (TextUtils.isEmpty(account)) {
            return null;
        }
        String[] parts = account.split(",", -1);
        String id = parts[0].trim();
        String email = parts.length > 1 ? parts[1].trim() : "";
        String firstName = parts.length > 2 ? parts[2].trim() : "";
        String lastName = parts.length > 3 ? parts[3].trim() : "";
        JSONObject me = new JSONObject();
        try {
            me.put("id", id);
            me.put("email", email);
            me.put("first_name", firstName);
            me.put("last_name", lastName);
            me.put("name", (firstName + " " + lastName).trim());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new AccessToken(me);
    }
}
