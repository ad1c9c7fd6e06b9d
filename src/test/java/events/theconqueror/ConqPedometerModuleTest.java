/*
 * Gets NativeConqPedometer from MainApplication's React host once a MainActivity is set up, and
 * calls it the way JavaScript would: through a PromiseImpl that stores whatever it is resolved or
 * rejected with. Fitness.record seeds step and distance samples. The tests check the step sum over
 * a range, the rejection for an empty range, and that hasMinPlayServices is false under
 * Robolectric.
 */
package events.theconqueror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.PromiseImpl;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** NativeConqPedometer, called as JavaScript calls it on the module MainApplication hands over. */
@RunWith(RobolectricTestRunner.class)
public class ConqPedometerModuleTest {
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

    private ConqPedometerModule pedometer() {
        // The module is looked up by name only after an activity has been set up.
        Robolectric.buildActivity(MainActivity.class).setup();
        return (ConqPedometerModule) app.getReactHost().getNativeModules().get("NativeConqPedometer");
    }

    private Object stepCount(ConqPedometerModule pedometer, long start, long end) {
        AtomicReference<Object> answer = new AtomicReference<>();
        // The resolve and reject callbacks both store args[0] in the same reference, so the caller
        // sees whichever one arrived.
        pedometer.getStepCountAsync(start, end, new PromiseImpl(args -> answer.set(args[0]), args -> answer.set(args[0])));
        // Idling the main looper runs the posted work, so the promise has settled before the
        // answer is read.
        shadowOf(Looper.getMainLooper()).idle();
        return answer.get();
    }

    @Test
    public void aDeviceWithoutGooglePlayServicesHasNotTheMinimum() {
        assertFalse(pedometer().hasMinPlayServices());
    }

    @Test
    public void getStepCountAsyncResolvesTheStepsRecordedInTheRange() {
        ConqPedometerModule pedometer = pedometer();
        long now = System.currentTimeMillis();
        Fitness.record(app, "walking", DataType.TYPE_STEP_COUNT_DELTA, now - 7_200_000, now - 7_000_000, 300);
        Fitness.record(app, "walking", DataType.TYPE_STEP_COUNT_DELTA, now - 3_600_000, now - 3_000_000, 1200);
        Fitness.record(app, "running", DataType.TYPE_STEP_COUNT_DELTA, now - 600_000, now - 300_000, 800);
        Fitness.record(app, "running", DataType.TYPE_DISTANCE_DELTA, now - 600_000, now - 300_000, 650);
        // The range from now - 3,600,000 to now holds the 1200 steps (now - 3,600,000 to now -
        // 3,000,000) and the 800 steps (now - 600,000 to now - 300,000). It leaves out the 300
        // steps, which end at now - 7,000,000, and the distance sample, so the sum is 1200 + 800 =
        // 2000.0.
        assertEquals(2000.0, stepCount(pedometer, now - 3_600_000, now));
        // A range whose start equals its end is rejected with E_STEP_COUNT, and the rejection's
        // first argument prints as this map.
        assertEquals("{code=E_STEP_COUNT, message=Empty or reversed range: " + now + " to " + now + "}", String.valueOf(stepCount(pedometer, now, now)));
    }
}
