// Stand-in for Google Sign-In's client (play-services-auth; a sign-in service, not rebuilt here): revoking takes
// back the scopes of its options from the app, as kept by the GoogleSignIn stand-in.
package com.google.android.gms.auth.api.signin;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context.getApplicationContext();
        this.options = options;
    }

    public Task<Void> revokeAccess() {
        GoogleSignIn.revoke(context, options.getScopes());
        return Tasks.forResult(null);
    }
}
