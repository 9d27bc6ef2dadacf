// Stand-in for ExoPlayer 2.11's cast extension MediaItem (the cast extension is not served here):
// the URI of one item of the app's PlayerManager queue. The MIME type is accepted and not kept, as
// nothing reads it without a cast device.
package com.google.android.exoplayer2.ext.cast;

import android.net.Uri;

public final class MediaItem {

    public static final class Builder {
        private Uri uri;

        public Builder setUri(String uri) {
            this.uri = Uri.parse(uri);
            return this;
        }

        public Builder setMimeType(String mimeType) {
            return this;
        }

        public MediaItem build() {
            return new MediaItem(uri);
        }
    }

    public final Uri uri;

    private MediaItem(Uri uri) {
        this.uri = uri;
    }
}
