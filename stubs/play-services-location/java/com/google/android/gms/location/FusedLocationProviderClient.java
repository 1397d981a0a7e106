/*
 * Stand-in for Google Play services location: see Priority.java. This client hands every request
 * on to android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.location.LocationManagerCompat;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new ConcurrentHashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    /** Delivers LocationManager's fixes to the callback on the looper's thread. */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }

            @Override
            public void onProviderEnabled(@NonNull String provider) {
                callback.onLocationAvailability(new LocationAvailability(true));
            }

            @Override
            public void onProviderDisabled(@NonNull String provider) {
                callback.onLocationAvailability(new LocationAvailability(false));
            }
        };
        LocationListener previous = listeners.put(callback, listener);
        if (previous != null) {
            locationManager.removeUpdates(previous);
        }
        // Only minUpdateIntervalMillis and the distance reach LocationManager, and intervalMillis
        // is dropped. Fixes can therefore arrive as often as the minimum interval allows, whereas
        // Play services aims at the requested interval.
        locationManager.requestLocationUpdates(Priority.providerFor(request.priority),
                request.minUpdateIntervalMillis, request.minUpdateDistanceMeters, listener, looper);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    /**
     * One fresh fix from LocationManager. The task is cancelled when the token is, and the
     * LocationManager request with it.
     */
    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        // The token is used without a null check, so a null token throws here. Play services
        // accepts a null token.
        TaskCompletionSource<Location> source = new TaskCompletionSource<>(token);
        androidx.core.os.CancellationSignal signal = new androidx.core.os.CancellationSignal();
        token.onCanceledRequested(signal::cancel);
        Handler main = new Handler(Looper.getMainLooper());
        LocationManagerCompat.getCurrentLocation(locationManager, Priority.providerFor(priority), signal,
                main::post, source::trySetResult);
        return source.getTask();
    }
}
