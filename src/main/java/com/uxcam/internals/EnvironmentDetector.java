/*
 * Classifies the running app as ALPHA, BETA or RELEASE from its debuggable flag and installer
 * package.
 */
package com.uxcam.internals;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.uxcam.env.Environment;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

public final class EnvironmentDetector implements EnvironmentProvider {
    public final Environment detectEnvironment(Context context) {
        boolean isDebuggable;
        boolean isApkSignedByGooglePlay;
        // A null context, or any exception while reading app info, falls back to RELEASE.
        if (context == null) {
            return Environment.RELEASE;
        }
        try {
            isDebuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            ArrayList trustedInstallers = new ArrayList<>(CollectionsKt.mutableListOf("com.android.vending", "com.google.android.feedback"));
            String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            // Only the installer name is compared with the two listed packages; a null installer
            // counts as no match.
            isApkSignedByGooglePlay = installerPackageName != null && trustedInstallers.contains(installerPackageName);
        } catch (Exception e) {
            return Environment.RELEASE;
        }
        // Debuggable wins, so a debuggable store install is still ALPHA; other store installs are
        // RELEASE and everything else is BETA.
        return isDebuggable ? Environment.ALPHA : isApkSignedByGooglePlay ? Environment.RELEASE : Environment.BETA;
    }
}
