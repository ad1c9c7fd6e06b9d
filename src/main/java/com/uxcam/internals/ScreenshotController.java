/*
 * Collects a snapshot of every shown window root view for an activity. It reads WindowManager
 * internals through a field extractor and pairs each root with its layout params and on-screen
 * bounds. For each kept root it adjusts the sampled bitmap size for its bounds. It installs a
 * window callback on the root, or on its bottom sheet, when that view's context is not an
 * Activity. The result is cached and reused for repeat calls on the same activity within 500 ms.
 * The extractor is picked on each call from the screenshot state: a Flutter-specific one or the
 * default.
 */
package com.uxcam.internals;

import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;

import com.google.android.material.R;
import com.uxcam.screenaction.log.Verbose;
import com.uxcam.screenaction.models.ViewRootData;
import com.uxcam.screenshot.state.ScreenshotStateHolder;
import com.uxcam.screenshot.utils.ScreenShotBitmapUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ScreenshotController {

    public static final FieldValueExtractor defaultExtractor = new FieldValueExtractor();
    public static final FlutterFieldValueExtractor flutterExtractor = new FlutterFieldValueExtractor();
    public final WindowCallbackInstaller installer;
    public final ScreenshotStateHolder screenshotState;
    // ── Root snapshot cache ──────────────────────────────────────────────────────
    public volatile long cacheTimeMillis = 0L;
    /**
     * Cache key: the identity hash of the activity whose roots are cached. It is written together
     * with cacheTimeMillis and cachedViewRoots at the end of findRootViews.
     */
    public volatile int cachedWindowId = -1;
    /**
     * Read-only copy of the last snapshot, returned as is on a cache hit.
     */
    public volatile List cachedViewRoots = null;

    public ScreenshotController(WindowCallbackInstaller installer, ScreenshotStateHolder screenshotStateHolder) {
        this.installer = installer;
        this.screenshotState = screenshotStateHolder;
    }

    /**
     * Finds the root views of all windows known to the global window manager, read by reflection.
     * The result is cached per activity for 500 ms.
     *
     * @param activity The target activity
     * @return A list of root views
     */
    public final List<ViewRootData> findRootViews(Activity activity, ActivityData activityData, int samplePercentage) {

        long currentTime = SystemClock.uptimeMillis();
        // Keys the cache by object identity of the activity, not by equals.
        int currentWindowId = System.identityHashCode(activity);
        try {
            long elapsed = currentTime - cacheTimeMillis;
            List cached = cachedViewRoots;
            // A hit needs the same activity within 500 ms: cached at uptime 1000, a call at 1499
            // reuses it, one at 1500 rescans. elapsed >= 0 rejects a cache time ahead of now. On a
            // hit, samplePercentage is not applied again.
            if (cached != null && currentWindowId == cachedWindowId && elapsed >= 0L && elapsed < 500L) {
                return cached;
            }
        } catch (Throwable ignored) {
            // Defensive: clock anomaly or any unexpected error → fall through to full scan
        }

        // Chosen on each call, so a change in the Flutter flag takes effect on the next scan.
        FieldExtractor extractor = screenshotState.isFlutter()
                ? flutterExtractor
                : defaultExtractor;

        WindowManager windowManager = activity.getWindowManager();
        Object wmGlobal = extractor.extractField(windowManager, "mWindowManager", Object.class);


        if (wmGlobal == null) {
            // Tried when mWindowManager yields nothing, as a second field that may hold the global
            // window manager object.
            wmGlobal = extractor.extractField(windowManager, "mGlobal", Object.class);
        }
        if (wmGlobal == null) {
            Verbose.debugW("RootViewsFinder: Unable to resolve global WindowManager", Verbose.LogTag.DEFAULT);
            // This and the next failure path return an empty list and leave the cache unchanged.
            return Collections.emptyList();
        }

        List roots = (List) extractor.extractField(wmGlobal, "mRoots", List.class);
        List params = (List) extractor.extractField(wmGlobal, "mParams", List.class);

        if (roots == null || params == null) {
            Verbose.debugW(
                    "RootViewsFinder: Missing roots (" + (roots != null) + ") or params (" + (params != null) + ")",
                    Verbose.LogTag.DEFAULT
            );
            return Collections.emptyList();
        }

        // roots and params are parallel lists; walking only the shorter length avoids index
        // errors, so 3 roots and 2 params give 2 pairs.
        final int count = Math.min(roots.size(), params.size());
        if (roots.size() != params.size()) {
            Verbose.debugD(
                    "RootViewsFinder: roots(" + roots.size() + ") != params(" + params.size() + "); iterating over " + count,
                    Verbose.LogTag.DEFAULT
            );
        }

        List<ViewRootData> snapshot = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            Object currentRoot = roots.get(i);
            Object rawParams = params.get(i);

            // instanceof is false for null too, so a null params entry is skipped here as well.
            if (!(rawParams instanceof WindowManager.LayoutParams)) {
                Verbose.debugW(
                        "RootViewsFinder: Unexpected params type at " + i + ": " + ((rawParams != null) ? rawParams.getClass().getName() : "null"),
                        Verbose.LogTag.DEFAULT
                );
                continue;
            }

            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) rawParams;
            View decorView = (View) extractor.extractField(currentRoot, "mView", View.class);

            // Roots whose mView is missing or not shown are left out of the snapshot.
            if (decorView == null || !decorView.isShown()) {
                continue;
            }

            // Uses the top of the view tree, falling back to decorView if getRootView returns
            // null.
            View target = decorView.getRootView();
            if (target == null) {
                target = decorView;
            }

            int[] location = new int[2];
            // Bounds are in screen coordinates: a 1080x400 view at (0, 200) gives Rect(0, 200,
            // 1080, 600).
            target.getLocationOnScreen(location);

            Rect rect = new Rect(
                    location[0],
                    location[1],
                    location[0] + target.getWidth(),
                    location[1] + target.getHeight()
            );

            snapshot.add(new ViewRootData(target, rect, layoutParams));


            // Receives the same Rect object that the snapshot entry just added holds.
            ScreenShotBitmapUtil.getInstance()
                    .correctlyCalculateBitmapPercentWidthHeight(rect, samplePercentage);

            // A Material bottom sheet inside the root, if present, gets the window callback in
            // place of the decor view.
            View possibleBottomSheet = decorView.findViewById(R.id.design_bottom_sheet);
            View screenSheetHost = possibleBottomSheet != null ? possibleBottomSheet : decorView;

            // A null installer disables installation, and hosts whose context is an Activity are
            // skipped.
            if (installer != null
                    && !(screenSheetHost.getContext() instanceof android.app.Activity)) {
                installer.installWindowCallback(screenSheetHost);
            }
        }

        // Refresh the cache for this activity.
        try {
            // Caches a separate read-only copy, so changes to the returned list do not reach the
            // cache. An empty scan result is cached as well.
            cachedViewRoots = Collections.unmodifiableList(new ArrayList<>(snapshot));
            cachedWindowId = currentWindowId;
            // The time is taken after the scan, so the 500 ms window counts from its end.
            cacheTimeMillis = SystemClock.uptimeMillis();
        } catch (Throwable ignored) {
        }
        return snapshot;
    }
}
