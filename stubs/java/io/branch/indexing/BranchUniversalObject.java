// Stand-in for the Branch deep-link SDK's BranchUniversalObject (see io.branch.referral.Branch).
// The short URL is made locally, with no Branch service: https://<host>/?key=value&... from the
// link's control parameters, where <host> is the system property "branch.link.host"
// (default pritator.app.link). The content fields (title, description, image, indexing) are not
// used by a local link, so they are accepted and dropped.
package io.branch.indexing;

import android.content.Context;
import android.net.Uri;

import io.branch.referral.util.LinkProperties;

import java.util.Map;

public class BranchUniversalObject {

    public static final String LINK_HOST_PROPERTY = "branch.link.host";
    private static final String DEFAULT_LINK_HOST = "pritator.app.link";

    public enum CONTENT_INDEX_MODE {
        PUBLIC
    }

    public BranchUniversalObject setCanonicalIdentifier(String canonicalIdentifier) {
        return this;
    }

    public BranchUniversalObject setTitle(String title) {
        return this;
    }

    public BranchUniversalObject setContentDescription(String description) {
        return this;
    }

    public BranchUniversalObject setContentImageUrl(String imageUrl) {
        return this;
    }

    public BranchUniversalObject setContentIndexingMode(CONTENT_INDEX_MODE indexMode) {
        return this;
    }

    public BranchUniversalObject setLocalIndexMode(CONTENT_INDEX_MODE localIndexMode) {
        return this;
    }

    public String getShortUrl(Context context, LinkProperties linkProperties) {
        Uri.Builder builder = new Uri.Builder()
                .scheme("https")
                .authority(System.getProperty(LINK_HOST_PROPERTY, DEFAULT_LINK_HOST))
                .path("/");
        for (Map.Entry<String, String> param : linkProperties.getControlParams().entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }
}
