/*
 * Bridges GPS fixes to JavaScript: start registers this module as a LocationManager listener,
 * onLocationChanged filters each fix against the last one emitted, using the distance and throttle
 * set from JavaScript, and toMap shapes both emitted and last-known locations. stop removes the
 * listener and clears lastEmitted, so the first fix after the next start is always emitted.
 */
package com.quarizo.rnmbx;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

/**
 * The map's user location on Android's LocationManager: while started, each GPS fix that moved at
 * least the minimum displacement and came at least the throttle after the last emitted one is
 * emitted as onLocationUpdate.
 */
public class RNMBXLocationModule extends NativeRNMBXLocationModuleSpec implements LocationListener {
    private static final String TAG = "RNMBXLocationModule";

    private final LocationManager locationManager;
    private int listenerCount;
    private boolean requestsAlwaysUse;
    /**
     * Metres. Like throttleMS it is 0 until set, and with both at 0 every fix passes the filter.
     */
    private float minDisplacement;
    private long throttleMS;
    /**
     * Null until simulateHeading is called; once set, toMap reports it as heading in every later
     * map.
     */
    private Float simulatedHeading;
    /**
     * Null means the next fix is emitted without any check.
     */
    private Location lastEmitted;

    public RNMBXLocationModule(ReactApplicationContext reactContext) {
        super(reactContext);
        locationManager = (LocationManager) reactContext.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    @ReactMethod
    public void addListener(String eventType) {
        listenerCount++;
    }

    @Override
    @ReactMethod
    public void removeListeners(double count) {
        // The JavaScript number is cast to int, and the count is kept from going below zero when
        // more listeners are removed than were added.
        listenerCount = Math.max(0, listenerCount - (int) count);
    }

    @Override
    @ReactMethod
    public void start(double fastestInterval) {
        try {
            // The minimum time is fastestInterval in ms and the minimum distance is 0, so
            // displacement is filtered only in onLocationChanged; callbacks arrive on the main
            // thread.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, (long) fastestInterval, 0f, this,
                    Looper.getMainLooper());
        } catch (SecurityException e) {
            // Without location permission start only logs, and no fixes arrive.
            Log.w(TAG, "start: no location permission", e);
        }
    }

    @Override
    @ReactMethod
    public void stop() {
        locationManager.removeUpdates(this);
        // Cleared so the first fix after a restart is not measured against a stale location.
        lastEmitted = null;
    }

    // Asking for location "always" is an iOS matter; Android keeps the flag only
    @Override
    @ReactMethod
    public void setRequestsAlwaysUse(boolean requestsAlwaysUse) {
        this.requestsAlwaysUse = requestsAlwaysUse;
    }

    @Override
    @ReactMethod
    public void getLastKnownLocation(Promise promise) {
        try {
            Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // When there is no known GPS fix the promise resolves with null rather than being
            // rejected.
            promise.resolve(last == null ? null : toMap(last));
        } catch (SecurityException e) {
            promise.reject("E_LOCATION", e);
        }
    }

    @Override
    @ReactMethod
    public void setMinDisplacement(double minDisplacement) {
        this.minDisplacement = (float) minDisplacement;
    }

    @Override
    @ReactMethod
    public void setLocationEventThrottle(double throttleMS) {
        this.throttleMS = (long) throttleMS;
    }

    @Override
    @ReactMethod
    public void simulateHeading(double degrees, double accuracy) {
        // Only the degrees are kept, as a float.
        simulatedHeading = (float) degrees;
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        // Either test drops the fix. With a minimum of 10 m and a throttle of 1000 ms, a fix 12 m
        // away but 400 ms later is dropped. A dropped fix does not replace lastEmitted, so later
        // fixes are still measured against the last emitted one.
        if (lastEmitted != null && (location.distanceTo(lastEmitted) < minDisplacement
                || location.getTime() - lastEmitted.getTime() < throttleMS)) {
            return;
        }
        lastEmitted = location;
        emitOnLocationUpdate(toMap(location));
    }

    /** {coords: {latitude, longitude, altitude, accuracy, speed, heading, course}, timestamp} */
    private WritableMap toMap(Location location) {
        WritableMap coords = new WritableNativeMap();
        coords.putDouble("latitude", location.getLatitude());
        coords.putDouble("longitude", location.getLongitude());
        coords.putDouble("altitude", location.getAltitude());
        coords.putDouble("accuracy", location.getAccuracy());
        coords.putDouble("speed", location.getSpeed());
        // Heading may be the simulated value, while course is always the fix's own bearing.
        coords.putDouble("heading", simulatedHeading != null ? simulatedHeading : location.getBearing());
        coords.putDouble("course", location.getBearing());
        WritableMap map = new WritableNativeMap();
        map.putMap("coords", coords);
        // The fix's UTC time in epoch ms, sent as a double.
        map.putDouble("timestamp", location.getTime());
        return map;
    }
}
