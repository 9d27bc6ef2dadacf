// Stand-in for the Branch deep-link SDK's BranchError (see Branch; the stand-in reports none).
package io.branch.referral;

public class BranchError {

    private final String message;

    public BranchError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
