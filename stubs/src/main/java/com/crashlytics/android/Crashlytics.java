package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics crash-report service, which no registry serves. It takes the
 * messages and exceptions the app reports and sends them nowhere.
 */
public final class Crashlytics {

    private Crashlytics() {
    }

    public static void log(String msg) {
    }

    public static void logException(Throwable throwable) {
    }
}
