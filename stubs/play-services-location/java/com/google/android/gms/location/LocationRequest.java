/*
 * Stand-in for Google Play services location: see Priority.java.
 */
package com.google.android.gms.location;

/** Parameters of requestLocationUpdates. */
public final class LocationRequest {
    final int priority;
    /**
     * This stub's client stores the value but never reads it, and registers with
     * minUpdateIntervalMillis instead.
     */
    final long intervalMillis;
    final long minUpdateIntervalMillis;
    final float minUpdateDistanceMeters;

    private LocationRequest(Builder builder) {
        priority = builder.priority;
        intervalMillis = builder.intervalMillis;
        minUpdateIntervalMillis = builder.minUpdateIntervalMillis;
        minUpdateDistanceMeters = builder.minUpdateDistanceMeters;
    }

    public static final class Builder {
        private final int priority;
        private final long intervalMillis;
        private long minUpdateIntervalMillis;
        private float minUpdateDistanceMeters;

        public Builder(int priority, long intervalMillis) {
            this.priority = priority;
            this.intervalMillis = intervalMillis;
            this.minUpdateIntervalMillis = intervalMillis;
        }

        public Builder setMinUpdateIntervalMillis(long millis) {
            minUpdateIntervalMillis = millis;
            return this;
        }

        /** Batching is left to LocationManager, which delivers each fix as it comes. */
        public Builder setMaxUpdateDelayMillis(long millis) {
            return this;
        }

        public Builder setMinUpdateDistanceMeters(float meters) {
            minUpdateDistanceMeters = meters;
            return this;
        }

        /** LocationManager delivers fixes as they come, so there is nothing to wait for. */
        public Builder setWaitForAccurateLocation(boolean wait) {
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(this);
        }
    }
}
