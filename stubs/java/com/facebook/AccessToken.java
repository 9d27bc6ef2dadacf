// Stand-in for the Facebook SDK's AccessToken (the SDK is not served here). It carries the
// account the sign-in stand-in logged in with, as the Graph "me" request returns it.
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {

    private final JSONObject me;

    public AccessToken(JSONObject me) {
        this.me = me;
    }

    JSONObject getMe() {
        return me;
    }
}
