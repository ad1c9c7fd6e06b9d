/*
 * Abstract React Native module contract, registered to JavaScript as "NativeConqPedometer", whose
 * concrete subclass supplies a Play Services check and a step-count query.
 */
package events.theconqueror;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeConqPedometerSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeConqPedometer";

  public NativeConqPedometerSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * Blocking synchronous, so the JavaScript caller waits and receives a plain boolean instead of a
   * promise.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean hasMinPlayServices();

  /**
   * Times arrive as doubles because JavaScript numbers bridge as double; the count is returned
   * through the promise, not a return value.
   */
  @ReactMethod
  public abstract void getStepCountAsync(double startTime, double endTime, Promise promise);
}
