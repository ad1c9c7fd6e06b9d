// Stand-in for react-native-keychain's native module (the device keychain; its Android keystore ciphers cannot run
// here): keeps generic passwords per service in the app's private storage.
package com.oblador.keychain;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

public class KeychainModule {
    private final SharedPreferences store;

    public KeychainModule(ReactApplicationContext reactContext) {
        store = reactContext.getSharedPreferences("keychain", Context.MODE_PRIVATE);
    }

    public void setGenericPasswordForOptions(ReadableMap options, String username, String password, Promise promise) {
        String service = service(options);
        // Null or empty credentials are stored as given in this stub, whereas
        // react-native-keychain rejects them.
        store.edit().putString("username_" + service, username).putString("password_" + service, password).apply();
        WritableMap result = new WritableNativeMap();
        result.putString("service", service);
        // Echoes the storage the options ask for, whereas the library resolves the cipher storage
        // it actually used.
        result.putString("storage", options != null && options.hasKey("storage") ? options.getString("storage") : null);
        promise.resolve(result);
    }

    /** Resolves {service, username, password}, or false when the service holds none. */
    public void getGenericPasswordForOptions(ReadableMap options, Promise promise) {
        String service = service(options);
        if (!store.contains("password_" + service)) {
            promise.resolve(false);
            return;
        }
        WritableMap result = new WritableNativeMap();
        result.putString("service", service);
        result.putString("username", store.getString("username_" + service, null));
        result.putString("password", store.getString("password_" + service, null));
        promise.resolve(result);
    }

    private static String service(ReadableMap options) {
        return options != null && options.hasKey("service") ? options.getString("service") : "";
    }
}
