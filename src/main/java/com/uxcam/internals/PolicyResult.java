/*
 * Immutable allow-or-deny outcome: the no-argument constructor allows with a null reason, and the
 * other constructor denies with the given DenialReason.
 */
package com.uxcam.internals;

public final class PolicyResult {
    public final boolean allow;
    public final DenialReason reason;

    // Allowed result without a reason
    public PolicyResult() {
        this.allow = true;
        this.reason = null;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PolicyResult)) return false;
        PolicyResult r = (PolicyResult) o;
        // Reasons are compared by reference, so two denials are equal only when they hold the same
        // reason object.
        return allow == r.allow && reason == r.reason;
    }

    @Override public int hashCode() {
        // Example: an allowed result hashes to Boolean.hashCode(true) * 31 plus 0 for its null
        // reason.
        int result = Boolean.hashCode(allow) * 31;
        return result + (reason == null ? 0 : reason.hashCode());
    }

    @Override public String toString() {
        return "Result(allow=" + allow + ", reason=" + reason + ")";
    }

    // Denied result with the given reason
    public PolicyResult(DenialReason reason) {
        this.allow = false;
        this.reason = reason;
    }
}
