package events.theconqueror;

import com.facebook.react.ReactHost;
import com.facebook.react.bridge.NativeModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start example: Android starts MainApplication and MainActivity, then this plays the
 * JavaScript side and prints what each module answers. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        ReactHost host = app.getReactHost();
        for (NativeModule module : host.getNativeModules().values()) {
            System.out.println("JS sees module " + module.getName());
        }
    }
}
