// Stand-in for Google Play services' ApiException.
package com.google.android.gms.common.api;

public final class ApiException extends Exception {
    private final Status status;

    public ApiException(Status status) {
        // Play services words this message "code: status message" instead.
        super("status " + status.getStatusCode());
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
