/*
 * Gives JavaScript two pedometer calls: a blocking check that Google Play services is recent
 * enough for the local recording client, and an asynchronous step total for a time range. The
 * range's doubles become whole milliseconds in a read request for step-count deltas. The returned
 * data points are summed and the promise resolves with that sum. A request that fails to build, or
 * a read that fails, rejects with the same code, E_STEP_COUNT, so JavaScript handles both the same
 * way.
 */
package events.theconqueror;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.fitness.FitnessLocal;
import com.google.android.gms.fitness.LocalRecordingClient;
import com.google.android.gms.fitness.data.LocalDataPoint;
import com.google.android.gms.fitness.data.LocalDataType;
import com.google.android.gms.fitness.data.LocalField;
import com.google.android.gms.fitness.request.LocalDataReadRequest;

import java.util.concurrent.TimeUnit;

/**
 * The app's pedometer: the steps the device recorded on its own, read through Google Play services'
 * on-device recording client, which needs no sign-in.
 */
public class ConqPedometerModule extends NativeConqPedometerSpec {

    public ConqPedometerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean hasMinPlayServices() {
        // Only ConnectionResult.SUCCESS answers true. Any other result answers false, such as Play
        // services missing or older than the client's minimum version. Being a blocking
        // synchronous method, JavaScript gets the boolean directly instead of through a promise.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getReactApplicationContext(),
                LocalRecordingClient.LOCAL_RECORDING_CLIENT_MIN_VERSION_CODE) == ConnectionResult.SUCCESS;
    }

    /**
     * Resolves the steps recorded from startTime to endTime (epoch milliseconds) as a number; an empty
     * or reversed range, or a failed read, rejects.
     */
    @Override
    @ReactMethod
    public void getStepCountAsync(double startTime, double endTime, Promise promise) {
        LocalDataReadRequest request;
        try {
            // JavaScript numbers arrive as doubles and the casts truncate any fraction, so
            // 1700000000000.9 becomes 1700000000000. Build errors are caught so they reject the
            // promise instead of throwing into the bridge.
            request = new LocalDataReadRequest.Builder()
                    .read(LocalDataType.TYPE_STEP_COUNT_DELTA)
                    .setTimeRange((long) startTime, (long) endTime, TimeUnit.MILLISECONDS)
                    .build();
        } catch (IllegalStateException e) {
            promise.reject("E_STEP_COUNT", e);
            // Without this return the read below would run with no request.
            return;
        }
        // Exactly one of the two listeners settles the promise, so it resolves or rejects once.
        FitnessLocal.getLocalRecordingClient(getReactApplicationContext()).readData(request)
                .addOnSuccessListener(response -> {
                    // A long total keeps many int deltas from overflowing. For example, points of
                    // 400, 300 and 500 steps give 1200.
                    long steps = 0;
                    for (LocalDataPoint point : response.getDataSet(LocalDataType.TYPE_STEP_COUNT_DELTA).getDataPoints()) {
                        steps += point.getValue(LocalField.FIELD_STEPS).asInt();
                    }
                    // Resolved as a double because JavaScript has only one number type. It is
                    // exact for any step total below 2^53.
                    promise.resolve((double) steps);
                })
                .addOnFailureListener(e -> promise.reject("E_STEP_COUNT", e));
    }
}
