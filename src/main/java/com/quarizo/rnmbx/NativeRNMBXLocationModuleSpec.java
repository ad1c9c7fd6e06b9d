/*
 * Defines the abstract React Native location module that JavaScript reaches through the bridge
 * under a fixed registered name. Concrete subclasses implement the listener bookkeeping, start and
 * stop, the tuning setters and the last-location promise. They push updates back through
 * emitOnLocationUpdate, which forwards them to the event emitter callback held by the base module.
 */
package com.quarizo.rnmbx;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeRNMBXLocationModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
    public NativeRNMBXLocationModuleSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }
    /**
     * getName returns this value, so JavaScript must look the module up by exactly this string.
     */
    public static final String NAME = "RNMBXLocationModule";
    @Nonnull
    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public abstract void addListener(String eventType);
    /**
     * The count arrives as a double because numbers cross the React Native bridge as doubles.
     */
    @ReactMethod
    public abstract void removeListeners(double count);
    @ReactMethod
    public abstract void start(double fastestInterval);
    @ReactMethod
    public abstract void stop();
    @ReactMethod
    public abstract void setRequestsAlwaysUse(boolean requestsAlwaysUse);
    @ReactMethod
    public abstract void getLastKnownLocation(Promise promise);
    @ReactMethod
    public abstract void setMinDisplacement(double minDisplacement);
    @ReactMethod
    public abstract void setLocationEventThrottle(double throttleMS);
    @ReactMethod
    public abstract void simulateHeading(double degrees, double accuracy);

    /**
     * Uses the emitter callback inherited from the base module and always sends under the event
     * name onLocationUpdate.
     */
    protected final void emitOnLocationUpdate(ReadableMap location) {
        mEventEmitterCallback.invoke("onLocationUpdate", location);
    }

}
