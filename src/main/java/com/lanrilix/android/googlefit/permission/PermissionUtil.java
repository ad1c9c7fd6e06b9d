/*
 * Checks a group of runtime permissions and, from an activity, requests the missing ones through
 * its result registry, then reports to a PermissionCallback.
 */
package com.lanrilix.android.googlefit.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.Map;

public class PermissionUtil {

    /**
     * Answers granted when every permission is held. Otherwise an activity asks the user for the
     * missing ones and answers what the user chose; any other context answers denied.
     */
    public static void checkGroup(Context context, PermissionCallback callback, String[] permissions) {
        boolean granted = true;
        for (String permission : permissions) {
            // The loop checks every permission and leaves granted false if any one is missing; an
            // empty array leaves it true, so the check answers granted.
            granted &= ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted || !(context instanceof ComponentActivity)) {
            answer(callback, granted);
            return;
        }
        // A one-element array lets the result lambda reach the launcher, which register returns
        // only after the lambda has been built.
        final ActivityResultLauncher<?>[] launcher = new ActivityResultLauncher<?>[1];
        // This register overload has no lifecycle owner, so the launcher stays registered until it
        // is unregistered by hand.
        ActivityResultLauncher<String[]> request = ((ComponentActivity) context).getActivityResultRegistry().register(
                "PermissionUtil.checkGroup", new ActivityResultContracts.RequestMultiplePermissions(),
                (Map<String, Boolean> result) -> {
                    // Unregistering frees the fixed key, so a later check can register it again.
                    launcher[0].unregister();
                    // An empty result counts as denied, as does any permission the user refused.
                    answer(callback, !result.isEmpty() && !result.containsValue(false));
                });
        launcher[0] = request;
        request.launch(permissions);
    }

    private static void answer(PermissionCallback callback, boolean granted) {
        if (granted) {
            callback.onPermissionGranted();
        } else {
            callback.onPermissionDenied();
        }
    }
}
