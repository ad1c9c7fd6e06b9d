// Stand-in for Google Fit's config client (play-services-fitness, not served): disabling Fit takes back the app's
// Fit permissions (all that it was granted).
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ConfigClient {
    private final Context context;

    ConfigClient(Context context) {
        this.context = context;
    }

    public Task<Void> disableFit() {
        GoogleSignIn.revoke(context, GoogleSignIn.getAccountForExtension(context, null).getGrantedScopes());
        return Tasks.forResult(null);
    }
}
