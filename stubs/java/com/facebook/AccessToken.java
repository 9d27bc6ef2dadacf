// Stand-in for the Facebook SDK's AccessToken (the SDK is not served here). It carries the
// account the sign-in stand-in logged in with, as the Graph "me" request returns it.
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {

    private final String token;
    private final String userId;
    private final JSONObject me;

    public AccessToken(String token, String userId, JSONObject me) {
        this.token = token;
        this.userId = userId;
        this.me = me;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    JSONObject getMe() {
        return me;
    }
}
