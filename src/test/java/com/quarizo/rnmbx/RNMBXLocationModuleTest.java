/*
 * Drives the location native module as JavaScript would, through the module the app's React host
 * holds. Setup grants fine location, sets up MainActivity, and keeps each "onLocationUpdate" call
 * sent to JavaScript in `updates`. `fix` then pushes GPS fixes into the shadow LocationManager and
 * runs the main looper, so the module has handled each fix before the test goes on. Tests
 * configure and start the module, feed it fixes and read timestamp and coords from the emitted
 * maps.
 */
package com.quarizo.rnmbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import events.theconqueror.MainActivity;
import events.theconqueror.MainApplication;

/** RNMBXLocationModule, called as JavaScript calls it on the module MainApplication hands over. */
@RunWith(RobolectricTestRunner.class)
public class RNMBXLocationModuleTest {
    /**
     * Emitted updates in arrival order; `coord` indexes into this list.
     */
    private final List<ReadableMap> updates = new ArrayList<>();
    private RNMBXLocationModule location;
    private LocationManager locationManager;

    @Before
    public void startApp() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so the app comes up already holding location
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(MainActivity.class).setup();
        ReactContext reactContext = app.getReactHost().getCurrentReactContext();
        // The handler sees every call made to JavaScript; only "onLocationUpdate" is kept, with
        // its payload map in call[1].
        reactContext.setJSCallHandler(call -> {
            if ("onLocationUpdate".equals(call[0])) {
                updates.add((ReadableMap) call[1]);
            }
        });
        location = (RNMBXLocationModule) app.getReactHost().getNativeModules().get("RNMBXLocationModule");
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The GPS reports a fix metres north of a start point, at time seconds, moving on the given bearing. */
    private void fix(double metresNorth, long seconds, float bearing) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // About 111 195 m make one degree of latitude (6 371 km earth radius times pi over 180).
        // For example, 50 m north gives 51.5 + 0.00045.
        fix.setLatitude(51.5 + metresNorth / 111_195);
        fix.setLongitude(-0.12);
        fix.setAccuracy(5);
        fix.setBearing(bearing);
        // Location time is in milliseconds: 100 s becomes 100 000, the timestamp the tests expect
        // back.
        fix.setTime(seconds * 1000);
        shadowOf(locationManager).simulateLocation(fix);
        // Runs the queued main-looper work, so the module has seen the fix before the call
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private double coord(int update, String key) {
        return updates.get(update).getMap("coords").getDouble(key);
    }

    @Test
    public void startEmitsTheFixesPastTheDisplacementAndThrottle() {
        location.setMinDisplacement(10);
        location.setLocationEventThrottle(2000);
        location.start(0);
        // Measured against the limits above: 5 m is under the 10 m displacement, and the fix at
        // 101 s comes 1 000 ms after the first, under the 2 000 ms throttle. The assertions expect
        // two updates: the 100 s fix and one at 50 m.
        fix(0, 100, 0);
        fix(5, 110, 0);
        fix(50, 101, 0);
        fix(50, 110, 0);
        location.stop();
        // Sent after stop, so the count must stay at 2.
        fix(100, 120, 0);
        assertEquals(2, updates.size());
        assertEquals(100_000, updates.get(0).getDouble("timestamp"), 0);
        assertEquals(51.5 + 50 / 111_195.0, coord(1, "latitude"), 1e-9);
        // The fix's accuracy of 5 passes through unchanged.
        assertEquals(5, coord(1, "accuracy"), 0);
    }

    @Test
    public void getLastKnownLocationResolvesTheLastFix() {
        // The "none" start value tells a promise that never resolved apart from one that resolved
        // with null.
        AtomicReference<Object> answer = new AtomicReference<>("none");
        location.getLastKnownLocation(new PromiseImpl(args -> answer.set(args[0]), null));
        // Before start, with no fix seen, the promise resolves with null.
        assertNull(answer.get());
        location.start(0);
        fix(0, 100, 0);
        location.getLastKnownLocation(new PromiseImpl(args -> answer.set(args[0]), null));
        assertEquals(100_000, ((ReadableMap) answer.get()).getDouble("timestamp"), 0);
    }

    /**
     * The heading comes from the simulated value, 90, while course keeps the fix's own bearing,
     * 10, so the two fields are separate.
     */
    @Test
    public void simulateHeadingSetsTheHeadingOfTheEmittedFixes() {
        location.simulateHeading(90, 5);
        location.start(0);
        fix(0, 100, 10);
        assertEquals(90, coord(0, "heading"), 0);
        assertEquals(10, coord(0, "course"), 0);
    }
}
