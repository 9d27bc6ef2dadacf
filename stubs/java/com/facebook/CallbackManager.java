// Stand-in for the Facebook SDK's CallbackManager (the SDK is not served here). Login results of
// the Facebook sign-in stand-in reach the callback registered on LoginManager directly, so no
// activity result is ever for this manager.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
