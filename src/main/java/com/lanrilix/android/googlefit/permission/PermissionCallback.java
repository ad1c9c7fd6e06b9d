/*
 * Receives the result of PermissionUtil.checkGroup as granted or denied.
 */
package com.lanrilix.android.googlefit.permission;

public interface PermissionCallback {
    void onPermissionGranted();

    void onPermissionDenied();
}
