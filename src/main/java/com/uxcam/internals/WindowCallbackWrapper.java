/*
 * Wraps an activity window's Window.Callback so it can observe input before passing it on. Touch
 * events go to ActivityData's static touch handler, back-key releases reset the
 * ScreenActionTracker counter, and focus changes go to a FocusCoordinator together with the
 * activity. Most other callbacks forward straight to the wrapped delegate and return its result.
 * The activity is held weakly, and each observing step catches its own exceptions, so a failure
 * there does not block the delegate call that follows.
 */
package com.uxcam.internals;

import android.app.Activity;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.uxcam.screenaction.log.Verbose;
import com.uxcam.screenaction.tracker.ScreenActionTracker;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Window.Callback wrapper that records touch events and forwards most calls
 * to the original callback.
 */
public final class WindowCallbackWrapper implements Window.Callback {
    /**
     * The app's callback; it must be non-null, because most forwarding methods call it without a
     * null check.
     */
    public final Window.Callback delegate;
    public final ActivityData activityData;
    public final FocusCoordinator focusCoordinator;
    /**
     * Null when no activity was given; focus forwarding to the coordinator is then skipped.
     */
    public final WeakReference<Activity> activityRef;

    public WindowCallbackWrapper(Window.Callback delegate, 
                                 ActivityData activityData,
                                 Activity activity,
                                 FocusCoordinator focusCoordinator) {
        this.delegate = delegate;
        this.activityData = activityData;
        // A weak reference lets the activity be collected even while its window still holds this
        // wrapper.
        this.activityRef = activity != null ? new WeakReference<>(activity) : null;
        this.focusCoordinator = focusCoordinator;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            // Only the key release counts, so one back press resets the counter once rather than
            // on both down and up.
            if(event.getAction() == KeyEvent.ACTION_UP) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    ScreenActionTracker.resetCounter();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            // Forwarding comes after tracking, so the app still receives the event; a null
            // delegate yields false, meaning unhandled.
            return delegate != null ? delegate.dispatchKeyEvent(event) : false;
        }catch (Exception e){
            e.printStackTrace();
        }
        // Reached only when the delegate threw.
        return false;
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        // Plain forwards like this have no try block, so exceptions from the delegate reach the
        // caller.
        return delegate.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // single owner; forwards to delegate
        try {
            // ActivityData.onTouchEvent is static; the field only decides whether it runs.
            if (activityData != null) {
                ActivityData.onTouchEvent(e);
            } else {
                // Without activity data the touch is not recorded
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    Verbose.debugE("CRITICAL: UXWindowCallback has null UXCamActivityData despite phase gating. " +
                            "This indicates initialization ordering bug.", Verbose.LogTag.DEFAULT);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Starts as false, so a delegate that throws reports the touch as unhandled.
        boolean handled = false;
        try {
            handled = delegate.dispatchTouchEvent(e);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return handled;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return delegate.dispatchTrackballEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return delegate.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return delegate.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        return delegate.onCreatePanelView(featureId);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return delegate.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return delegate.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return delegate.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Starts as false, so a delegate that throws reports the item as not handled.
        boolean result = false;
        try {
            result = delegate.onMenuItemSelected(featureId, item);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        delegate.onWindowAttributesChanged(attrs);
    }

    @Override
    public void onContentChanged() {
        delegate.onContentChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The coordinator is notified before the delegate; if the activity has already been
        // collected, that step is skipped but the delegate still runs.
        if (focusCoordinator != null && activityRef != null) {
            Activity activity = activityRef.get();
            if (activity != null) {
                try {
                    focusCoordinator.onWindowFocusChanged(activity, hasFocus);
                } catch (Exception e) {
                    Verbose.debugE(e + "Error forwarding window focus change to coordinator", Verbose.LogTag.DEFAULT);
                }
            }
        }
        // This call sits outside any try block, so exceptions from the delegate propagate to the
        // caller.
        delegate.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onAttachedToWindow() {
        delegate.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        delegate.onDetachedFromWindow();
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        delegate.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onSearchRequested() {
        return delegate.onSearchRequested();
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return false;
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return delegate.onWindowStartingActionMode(callback);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return null;
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        delegate.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        delegate.onActionModeFinished(mode);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {

    }
}
