/*
 * Stand-in for Google Play services location: see Priority.java.
 */
package com.google.android.gms.location;

/** Whether the requested provider can currently deliver fixes. */
public final class LocationAvailability {
    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
