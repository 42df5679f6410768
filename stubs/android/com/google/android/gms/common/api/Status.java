// Stand-in for Play services' Status (Play services are not here): the members the app calls.
package com.google.android.gms.common.api;

public final class Status {
    public static final int SUCCESS = 0;
    public static final int SIGN_IN_CANCELLED = 12501;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        // Only code 0 counts as success in this stub, unlike Play services, where any code up to 0
        // does.
        return statusCode == SUCCESS;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
