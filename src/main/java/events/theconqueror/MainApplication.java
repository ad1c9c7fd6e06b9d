/*
 * Builds one ReactHost when the process starts, from a single package holding three native
 * modules. It hands that host to MainActivity and the tests through getReactHost.
 */
package events.theconqueror;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.lanrilix.android.googlefit.GoogleFitModule;
import com.quarizo.rnmbx.RNMBXLocationModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
    private ReactHost reactHost;

    @Override
    public void onCreate() {
        super.onCreate();
        // getReactHost answers null until this line has run.
        reactHost = new ReactHost(this, getPackages());
    }

    @Override
    public ReactHost getReactHost() {
        return reactHost;
    }

    /**
     * The app's native modules, handed to React Native.
     */
    protected List<ReactPackage> getPackages() {
        // Each time the package is asked, it creates new module instances bound to the context it
        // is given.
        ReactPackage appPackage = reactContext -> {
            List<NativeModule> modules = new ArrayList<>();
            modules.add(new GoogleFitModule(reactContext));
            modules.add(new ConqPedometerModule(reactContext));
            modules.add(new RNMBXLocationModule(reactContext));
            return modules;
        };
        return Collections.singletonList(appPackage);
    }
}
