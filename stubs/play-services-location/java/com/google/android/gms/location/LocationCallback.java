/*
 * Stand-in for Google Play services location: see Priority.java.
 */
package com.google.android.gms.location;

/** Receives the fixes and availability changes of requestLocationUpdates. */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {}

    public void onLocationAvailability(LocationAvailability availability) {}
}
