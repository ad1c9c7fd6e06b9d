/*
 * Drives the app inside Robolectric as one scripted run: the application and main activity start,
 * every module the host built is listed, and then the Fit module, the pedometer, the location
 * module and the recording SDK are each called as JavaScript would call them, with their answers
 * printed. print and promise turn callbacks and promises into console lines, while waitFor and
 * runFor pump the main looper as real time passes, because much of the work ends on other threads.
 * googleFit must run before recordingSdk: it initializes WorkManager in test mode, and the upload
 * step needs that mode's test driver.
 */
package events.theconqueror;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.activity.ComponentActivity;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.facebook.react.ReactHost;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataType;
import com.lanrilix.android.googlefit.GoogleFitModule;
import com.oblador.keychain.KeychainModule;
import com.quarizo.rnmbx.RNMBXLocationModule;
import com.uxcam.UXCam;
import com.uxcam.backend.RecordingBackend;
import com.uxcam.datamodel.UXConfig;
import com.uxcam.internals.CoreModuleLocator;
import com.uxcam.internals.LifecycleManager;
import com.uxcam.internals.ManifestFiles;
import com.uxcam.internals.Running;
import com.uxcam.internals.SessionContext;
import com.uxcam.internals.StoppedState;
import com.uxcam.internals.UploadManifest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import events.theconqueror.backend.FitnessBackend;

/**
 * The start example: Android starts MainApplication and MainActivity, then this plays the
 * JavaScript side and prints what each module answers. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        HostProcess.createProviders();
        // setup() takes the activity through create, start, resume and visible, so it is in the
        // foreground before any module is called.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ReactHost host = app.getReactHost();
        // The host keeps its modules in a LinkedHashMap filled in package order, so they print in
        // creation order; two modules reporting the same name leave one entry, holding the later
        // module.
        for (NativeModule module : host.getNativeModules().values()) {
            System.out.println("JS sees module " + module.getName());
        }
        // Each lookup uses the name the module reports from getName; a name that is not registered
        // gives null, and the cast passes that null on into the method.
        googleFit(app, (GoogleFitModule) host.getNativeModules().get("RNGoogleFit"));
        pedometer((ConqPedometerModule) host.getNativeModules().get("NativeConqPedometer"));
        location(host, (RNMBXLocationModule) host.getNativeModules().get("RNMBXLocationModule"));
        recordingSdk(app, main);
    }

    /**
     * The recording SDK, started as the JavaScript side starts it (the cross-platform start) with an app key
     * its backend stand-in knows; the system property uxcam.verify.url points the SDK at the stand-in. The user
     * opens a second activity, comes back and turns the phone, then leaves the app: the session stops and is
     * uploaded.
     */
    private void recordingSdk(MainApplication app, ActivityController<MainActivity> main) throws Exception {
        // The same key is passed to the SDK below, so the session the SDK opens is one this
        // backend accepts.
        RecordingBackend backend = new RecordingBackend("example-app-key");
        // Set before the start below, since the SDK reads this property when it starts.
        System.setProperty("uxcam.verify.url", backend.verifyUrl());
        main.windowFocusChanged(true);
        UXCam.startWithConfigurationCrossPlatform(main.get(), new UXConfig.Builder("example-app-key").build());
        LifecycleManager lifecycle = CoreModuleLocator.getModules().getSdkStarter().getLifecycleManager();
        // Polls for up to about 10 s; the state is read again each turn because the SDK moves to
        // Running on its own.
        waitFor(() -> lifecycle.getState().getValue() instanceof Running);
        // Kept to compare with the session after the rotation and to find the upload folder and
        // the backend session id later.
        SessionContext session = ((Running) lifecycle.getState().getValue()).getSessionContext();
        System.out.println("UXCam session: " + lifecycle.getState().getValue() + ", id " + session.localSessionId
                + ", backend id " + session.getBackendSessionId());
        // Gives the SDK 1.5 s of real time on the first screen while the looper keeps running.
        runFor(1500);
        // The calls follow Android's order when one activity opens another: the old one pauses,
        // the new one comes up and the old one stops; coming back, the second pauses, main
        // restarts and resumes, and the second stops and is destroyed.
        main.pause();
        ActivityController<ComponentActivity> second = Robolectric.buildActivity(ComponentActivity.class).setup().windowFocusChanged(true);
        main.stop();
        runFor(1500);
        second.pause();
        main.restart().resume().windowFocusChanged(true);
        second.stop().destroy();
        // The qualifier only changes the configuration; recreate below applies it, destroying and
        // rebuilding the activity as a rotation does.
        RuntimeEnvironment.setQualifiers("+land");
        main.recreate().windowFocusChanged(true);
        runFor(2500);
        // The state is read afresh, and equal localSessionId values show that the second activity
        // and the rotation did not start a new session.
        SessionContext now = ((Running) lifecycle.getState().getValue()).getSessionContext();
        System.out.println("UXCam after a second activity and a rotation: same session " + now.localSessionId.equals(session.localSessionId));

        // With no other activity left in the foreground, this is the user leaving the app, which
        // should move the SDK to StoppedState.
        main.pause().stop();
        waitFor(() -> lifecycle.getState().getValue() instanceof StoppedState);
        System.out.println("UXCam in the background: " + lifecycle.getState().getValue());
        // WorkManager's test driver plays the system's job scheduler: it runs the upload the session scheduled
        File manifest = new File(session.getSessionFolder(), "upload_manifest.json");
        List<WorkInfo> enqueued = new ArrayList<>();
        // enqueued is cleared and refilled on every poll, so it holds only the latest ENQUEUED
        // entries; the wait ends once the manifest reads SCHEDULED and at least one such work
        // exists.
        waitFor(() -> {
            UploadManifest scheduled = ManifestFiles.readManifest(manifest);
            enqueued.clear();
            workInfos(app, "session_upload_" + session.localSessionId).stream()
                    .filter(work -> work.getState() == WorkInfo.State.ENQUEUED).forEach(enqueued::add);
            return scheduled != null && "SCHEDULED".equals(scheduled.status) && !enqueued.isEmpty();
        });
        // Both calls are needed: the test driver runs the work only once its initial delay and all
        // its constraints are marked met, so the first enqueued upload runs now.
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(enqueued.get(0).getId());
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(enqueued.get(0).getId());
        Map<String, byte[]> files = backend.sessions.get(session.getBackendSessionId()).files;
        // Waits until two files have arrived for this backend session.
        waitFor(() -> files.size() == 2);
        System.out.println("UXCam upload at the backend: " + new TreeSet<>(files.keySet()));
        // The data file sits under the backend session id; its timeline holds one entry per
        // screen, named by "an".
        JSONArray timeline = new JSONObject(new String(files.get(session.getBackendSessionId() + "/data.json"))).getJSONArray("timeline");
        for (int i = 0; i < timeline.length(); i++) {
            JSONArray rows = timeline.getJSONObject(i).getJSONArray("cor");
            int orientation = 0;
            for (int r = 0; r < rows.length(); r++) {
                // Counts rows whose value at index 3 is 10; for rows ending in 10, 4 and 10 the
                // count is 2.
                orientation += rows.getJSONArray(r).getInt(3) == 10 ? 1 : 0;
            }
            System.out.println("  screen " + timeline.getJSONObject(i).getString("an") + ", orientation events " + orientation);
        }
        backend.stop();
    }

    /**
     * Blocks on the future's get(); a checked exception is rethrown as IllegalStateException, so
     * the method can be used inside the lambda given to waitFor.
     */
    private static List<WorkInfo> workInfos(MainApplication app, String uniqueName) {
        try {
            return WorkManager.getInstance(app).getWorkInfosForUniqueWork(uniqueName).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main thread for a while of real time, as the SDK's background work goes on. */
    private static void runFor(long millis) throws InterruptedException {
        // Each turn moves the looper clock 20 ms and sleeps 20 ms, so the clock and real time
        // advance together; 1500 ms gives about 75 turns, fewer when tasks take time.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** NativeConqPedometer over the walks recorded above. */
    private void pedometer(ConqPedometerModule pedometer) {
        System.out.println("hasMinPlayServices: " + pedometer.hasMinPlayServices());
        long now = System.currentTimeMillis();
        // The two-hour window covers both recorded spans: 3,600,000 to 3,000,000 ms ago and
        // 600,000 to 300,000 ms ago.
        pedometer.getStepCountAsync(now - 7_200_000, now, promise("getStepCountAsync (last 2 hours)"));
        // Runs the tasks posted to the main looper so the promise can answer before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** RNMBXLocationModule, with the GPS giving a fix while it is started. */
    private void location(ReactHost host, RNMBXLocationModule location) {
        // Every event a module emits, and every call on a JavaScript module proxy, arrives here as
        // (name, args...); the line prints the name and the first argument.
        host.getCurrentReactContext().setJSCallHandler(call -> System.out.println("JS event " + call[0] + ": " + call[1]));
        location.addListener("onLocationUpdate");
        location.setRequestsAlwaysUse(false);
        location.setMinDisplacement(5);
        location.setLocationEventThrottle(1000);
        location.simulateHeading(45, 10);
        location.start(1000);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5007);
        fix.setLongitude(-0.1246);
        fix.setAltitude(12);
        fix.setAccuracy(4);
        fix.setSpeed(1.4f);
        fix.setBearing(90);
        fix.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) host.getCurrentReactContext().getSystemService(Context.LOCATION_SERVICE);
        // The shadow hands the fix to listeners registered with the location manager, and idle
        // then runs the work they post.
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        location.getLastKnownLocation(promise("getLastKnownLocation"));
        location.stop();
        // The count 1 matches the single addListener call above.
        location.removeListeners(1);
    }

    /**
     * Resolve prints the value; reject prints the map of code and message that PromiseImpl builds.
     */
    private static PromiseImpl promise(String method) {
        return new PromiseImpl(args -> System.out.println(method + ": " + args[0]),
                args -> System.out.println(method + " rejected: " + args[0]));
    }

    /** RNGoogleFit against the backend stand-in, with a signed-up user and a walk that Fit recorded. */
    private void googleFit(MainApplication app, GoogleFitModule fit) throws Exception {
        // the device: online, permissions and Google Fit access granted when asked, a walk recorded
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The same connected Wi-Fi entry is set for its type and as the active network, so both
        // kinds of lookup see the device online.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        GoogleSignIn.setUserConsent(true);
        // WorkManager in its test mode: the real one reads resources of its AAR, which this build does not pack
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        long now = System.currentTimeMillis();
        // Both records cover the same ten minutes, from 3,600,000 to 3,000,000 ms ago.
        Fitness.record(app, "walking", DataType.TYPE_STEP_COUNT_DELTA, now - 3_600_000, now - 3_000_000, 1200);
        Fitness.record(app, "walking", DataType.TYPE_DISTANCE_DELTA, now - 3_600_000, now - 3_000_000, 950.5f);
        // the backend, and the user's token kept in the keychain when they signed in
        FitnessBackend backend = new FitnessBackend();
        System.setProperty("googlefit.api", backend.url());
        // The account uses the same token that is stored in the keychain and handed to the module
        // below, and its last sync time is set long before the recorded walk.
        backend.addAccount("token-1").lastSyncedTime = "2000-01-01 00:00:00";
        WritableNativeMap keychain = new WritableNativeMap();
        keychain.putString("service", "");
        // The promise has no callbacks, so PromiseImpl drops both the result and any failure.
        new KeychainModule(app.getReactHost().getCurrentReactContext())
                .setGenericPasswordForOptions(keychain, "user", "token-1", new PromiseImpl(null, null));

        print("initModule", fit::initModule);
        WritableNativeMap token = new WritableNativeMap();
        token.putString("password", "token-1");
        fit.updateAccessToken(token);
        print("getConnectionStatus", cb -> fit.getConnectionStatus("", cb));
        print("connectToGoogleFit", fit::connectToGoogleFit);
        // Waits until distance buckets reach the backend account, which happens only after the
        // connect.
        waitFor(() -> !backend.account("token-1").distance.isEmpty());
        System.out.println("  the backend got " + backend.account("token-1").distance.size() + " bucket(s) from the sync after it");
        // A second span, 800 steps from 10 to 5 minutes ago, gives the next sync new data.
        Fitness.record(app, "running", DataType.TYPE_STEP_COUNT_DELTA, now - 600_000, now - 300_000, 800);
        print("syncGoogleFitDataToServer", fit::syncGoogleFitDataToServer);
        // The daily total is on only around the next call and is turned off before auto-sync is
        // tried.
        fit.enableDailyTotal();
        print("asyncSyncAndReturnTotalDataNow (daily total on)", fit::asyncSyncAndReturnTotalDataNow);
        fit.disableDailyTotal();
        print("enableAutoSyncData", fit::enableAutoSyncData);
        print("disableAutoSyncData", fit::disableAutoSyncData);
        print("disconnectGoogleFit", fit::disconnectGoogleFit);
        print("revokeAccessGoogleFit", fit::revokeAccessGoogleFit);
        fit.clearModule();
        // clearModule takes no callback, so its end is printed here directly.
        System.out.println("clearModule: done");
        backend.stop();
    }

    /** Calls a module method as JavaScript does and prints what its callback answers. */
    private static void print(String method, Consumer<Callback> call) {
        // Atomic because the callback may be invoked from another thread; a callback whose first
        // argument is null looks unanswered, so waitFor throws after about 10 s.
        AtomicReference<Object> answer = new AtomicReference<>();
        call.accept(args -> answer.set(args[0]));
        waitFor(() -> answer.get() != null);
        System.out.println(method + ": " + answer.get());
    }

    /** Runs the main thread, its clock going on as time passes, until done holds (up to 10 s). */
    private static void waitFor(BooleanSupplier done) {
        // At most 1000 turns of 10 ms on the looper clock plus 10 ms of sleep, so roughly 10 s
        // before giving up.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // One final check after the loop, so a condition that turned true on the last turn still
        // passes.
        if (!done.getAsBoolean()) {
            throw new IllegalStateException("no answer");
        }
    }
}
