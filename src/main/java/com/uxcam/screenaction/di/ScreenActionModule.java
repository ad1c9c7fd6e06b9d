/*
 * Holds one module object, built when the class is initialized, that owns a single views
 * repository, screen-action provider and gesture name setter. The fields are final, so each getter
 * keeps returning the same object, and callers share the views a layout scan stored rather than
 * building their own.
 */
package com.uxcam.screenaction.di;

import com.uxcam.screenaction.ScreenActionProvider;
import com.uxcam.screenaction.tracker.GestureUIContentSetter;
import com.uxcam.screenaction.tracker.ScreenActionViewsRepository;

/**
 * The screen-action module's single instance: the repository of scanned views, the provider that
 * names touched elements and the gesture name setter.
 */
public final class ScreenActionModule {

    /**
     * Reading this field and calling getInstance give the same object.
     */
    public static final ScreenActionModule instance = new ScreenActionModule();

    private final ScreenActionViewsRepository screenActionViewsRepository = new ScreenActionViewsRepository();
    private final ScreenActionProvider screenActionProvider = new ScreenActionProvider();
    private final GestureUIContentSetter gestureUIContentSetter = new GestureUIContentSetter();

    /**
     * Private, so no second module with its own repository can be made.
     */
    private ScreenActionModule() {
    }

    public static ScreenActionModule getInstance() {
        return instance;
    }

    public ScreenActionViewsRepository getScreenActionViewsRepository() {
        return screenActionViewsRepository;
    }

    public ScreenActionProvider getScreenActionProvider() {
        return screenActionProvider;
    }

    public GestureUIContentSetter getGestureUIContentSetter() {
        return gestureUIContentSetter;
    }
}
