/*
 * Stand-in for Google Play services location (com.google.android.gms:play-services-location), which
 * talks only to Google Play services and so cannot run on these machines. It hands the work on to
 * android.location.LocationManager; only the members that the app calls are here.
 */
package com.google.android.gms.location;

/** Location request priorities. */
public final class Priority {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private Priority() {}

    /** The LocationManager provider that serves a priority. */
    static String providerFor(int priority) {
        // Any other priority, passive included, gets the network provider, while Play services
        // would pick its sources per priority.
        return priority == PRIORITY_HIGH_ACCURACY
                ? android.location.LocationManager.GPS_PROVIDER
                : android.location.LocationManager.NETWORK_PROVIDER;
    }
}
