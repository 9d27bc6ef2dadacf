// Stand-in for the Branch deep-link SDK's LinkProperties (see io.branch.referral.Branch): the
// control parameters a link carries. The feature is not used by a local link and is dropped.
package io.branch.referral.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LinkProperties {

    private final Map<String, String> controlParams = new LinkedHashMap<>();

    public LinkProperties setFeature(String feature) {
        return this;
    }

    public LinkProperties addControlParameter(String key, String value) {
        controlParams.put(key, value);
        return this;
    }

    public Map<String, String> getControlParams() {
        return controlParams;
    }
}
