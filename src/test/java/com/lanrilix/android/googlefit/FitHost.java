package com.lanrilix.android.googlefit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.lanrilix.android.googlefit.helpers.GoogleFitHelper;
import com.oblador.keychain.KeychainModule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import events.theconqueror.MainActivity;
import events.theconqueror.MainApplication;
import events.theconqueror.backend.FitnessBackend;

/**
 * The host's part in the tests: the device online with the permissions granted, the user signed up at
 * the backend stand-in under a token kept in the keychain, and the app started with MainActivity.
 */
class FitHost {
    // One per test run: Dependence builds the server API once
    static FitnessBackend backend;

    final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    final GoogleFitModule module;
    final FitnessBackend.Account account;
    final MainActivity activity;
    final String token;

    FitHost(String token) throws Exception {
        if (backend == null) {
            backend = new FitnessBackend();
            System.setProperty("googlefit.api", backend.url());
        }
        account = backend.addAccount(token);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // the worker runs off the main thread, as on a device
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder()
                        .setTaskExecutor(new SynchronousExecutor()).setExecutor(Executors.newSingleThreadExecutor()).build(),
                WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        GoogleSignIn.setUserConsent(true);
        GoogleFitModule.googleFitManager = null;
        GoogleFitHelper.isSyncing = false;
        this.token = token;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        module = (GoogleFitModule) app.getReactHost().getNativeModules().get(GoogleFitModule.REACT_MODULE);
    }

    /** Calls a module method as JavaScript does and returns what its callback answered. */
    static Object call(Consumer<Callback> method) {
        AtomicReference<Object> answer = new AtomicReference<>();
        method.accept(args -> answer.set(args[0]));
        await(() -> answer.get() != null);
        return answer.get();
    }

    /** Runs the main thread until done holds, for up to 10 s. */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /** The user signed in on the JavaScript side, which keeps the token in the keychain; then initModule. */
    void init() {
        WritableNativeMap options = new WritableNativeMap();
        options.putString("service", "");
        new KeychainModule(new ReactApplicationContext(app))
                .setGenericPasswordForOptions(options, "user", token, new PromiseImpl(null, null));
        assertTrue(call(module::initModule).toString().contains("success=true"));
    }

    /** The user already gave the app access to Google Fit. */
    void grantFitAccess() {
        GoogleSignIn.requestPermissions(activity, 0, null, GoogleFitHelper.getInstance().fitnessOptions);
    }

    /** The backend's time format: UTC. */
    static String utc(long millis) {
        SimpleDateFormat format = new SimpleDateFormat(Constants.FORMAT_DATE_UTC, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
