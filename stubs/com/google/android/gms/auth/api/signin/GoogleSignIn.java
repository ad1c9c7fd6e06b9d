// Stand-in for Google Sign-In's entry point (play-services-auth; a sign-in service, not rebuilt here). It keeps,
// on the device, the scopes the user granted this app. The host's part (the start example, a test) says what the
// user answers on the consent screen (setUserConsent); requestPermissions answers through the activity's
// onActivityResult, as the real sign-in screen does. GoogleSignInAccount/GoogleSignInOptions are the real classes.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Scope;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class GoogleSignIn {
    private static final Account DEVICE_ACCOUNT = new Account("user@gmail.com", "com.google");
    private static volatile boolean userConsents;

    private GoogleSignIn() {
    }

    /** Host side: what the user answers when the app asks for permissions. */
    public static void setUserConsent(boolean consents) {
        userConsents = consents;
    }

    public static GoogleSignInAccount getAccountForExtension(Context context, GoogleSignInOptionsExtension extension) {
        List<Scope> granted = new ArrayList<>();
        for (String uri : prefs(context).getStringSet("granted", new HashSet<>())) {
            granted.add(new Scope(uri));
        }
        if (granted.isEmpty()) {
            return GoogleSignInAccount.fromAccount(DEVICE_ACCOUNT);
        }
        return GoogleSignInAccount.fromAccountAndScopes(DEVICE_ACCOUNT, granted.remove(0), granted.toArray(new Scope[0]));
    }

    public static boolean hasPermissions(GoogleSignInAccount account, GoogleSignInOptionsExtension extension) {
        return account != null && account.getGrantedScopes().containsAll(extension.getImpliedScopes());
    }

    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account,
                                          GoogleSignInOptionsExtension extension) {
        boolean consents = userConsents;
        if (consents) {
            Set<String> granted = new HashSet<>(prefs(activity).getStringSet("granted", new HashSet<>()));
            for (Scope scope : extension.getImpliedScopes()) {
                granted.add(scope.getScopeUri());
            }
            prefs(activity).edit().putStringSet("granted", granted).apply();
        }
        int resultCode = consents ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        // the consent screen closes and the activity gets its result under the request code
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                onActivityResult.setAccessible(true);
                onActivityResult.invoke(activity, requestCode, resultCode, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    /** Takes back the given scopes from this app. */
    public static void revoke(Context context, Collection<Scope> scopes) {
        Set<String> granted = new HashSet<>(prefs(context).getStringSet("granted", new HashSet<>()));
        for (Scope scope : scopes) {
            granted.remove(scope.getScopeUri());
        }
        prefs(context).edit().putStringSet("granted", granted).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }
}
