// Stand-in for ExoPlayer 2.11's cast extension MediaItem (the cast extension is not served here):
// the URI and MIME type of one item of the app's PlayerManager queue.
package com.google.android.exoplayer2.ext.cast;

import android.net.Uri;

public final class MediaItem {

    public static final class Builder {
        private Uri uri;
        private String mimeType;

        public Builder setUri(String uri) {
            this.uri = Uri.parse(uri);
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public MediaItem build() {
            return new MediaItem(uri, mimeType);
        }
    }

    public final Uri uri;
    public final String mimeType;

    private MediaItem(Uri uri, String mimeType) {
        this.uri = uri;
        this.mimeType = mimeType;
    }
}
