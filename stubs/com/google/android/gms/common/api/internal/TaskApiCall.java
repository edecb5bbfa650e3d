// Stand-in for Google Play services' TaskApiCall (a remote call and its builder). The stand-in's
// client answers every call alike, so the builder checks only that a call was given.
package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.Preconditions;

public final class TaskApiCall {
    private TaskApiCall() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private r5.a_2 call;

        private Builder() {
        }

        public void run(r5.a_2 call) {
            this.call = call;
        }

        public void setAutoResolveMissingFeatures(boolean autoResolveMissingFeatures) {
        }

        public void setFeatures(Feature... features) {
        }

        public void setMethodKey(int methodKey) {
        }

        public TaskApiCall build() {
            Preconditions.checkArgument(call != null, "execute parameter required");
            return new TaskApiCall();
        }
    }
}
