/*
 * Holds one eagerly built set of the screen-capture state and occlusion components, shared across
 * the program through a single module object. Callers fetch that object with getInstance and then
 * read each component through its getter, which returns the same object on every call.
 */
package com.uxcam.screenshot.di;

import com.uxcam.screenshot.occlusion.ComposeOcclusionRepository;
import com.uxcam.screenshot.occlusion.OcclusionRulesRepository;
import com.uxcam.screenshot.occlusion.OcclusionScreenState;
import com.uxcam.screenshot.occlusion.TextOcclusionEngine;
import com.uxcam.screenshot.state.ScreenshotStateHolder;
import com.uxcam.screenshot.viewocclusion.SensitiveViewRegistry;

/**
 * The screenshot module's single instance: the capture state and the occlusion registries that
 * capture and gesture handling consult.
 */
public final class ScreenshotModule {

    /**
     * Created when the class loads and public, so reading this field and calling getInstance give
     * the same object.
     */
    public static final ScreenshotModule instance = new ScreenshotModule();

    /**
     * Each component is built once with the module and the fields are final, so a setting made
     * through one getter is seen by every later caller.
     */
    private final ScreenshotStateHolder screenshotStateHolder = new ScreenshotStateHolder();
    private final OcclusionRulesRepository occlusionRulesRepository = new OcclusionRulesRepository();
    private final SensitiveViewRegistry sensitiveViewRegistry = new SensitiveViewRegistry();
    private final ComposeOcclusionRepository composeOcclusionRepository = new ComposeOcclusionRepository();
    private final OcclusionScreenState occlusionScreenState = new OcclusionScreenState();
    private final TextOcclusionEngine textOcclusionEngine = new TextOcclusionEngine();

    /**
     * Private, so the static field holds the only module.
     */
    private ScreenshotModule() {
    }

    public static ScreenshotModule getInstance() {
        return instance;
    }

    public ScreenshotStateHolder getScreenshotStateHolder() {
        return screenshotStateHolder;
    }

    public OcclusionRulesRepository getOcclusionRulesRepository() {
        return occlusionRulesRepository;
    }

    /**
     * The occlusion decisions are taken from the same rules.
     */
    public OcclusionRulesRepository getOcclusionDecisionRepository() {
        return occlusionRulesRepository;
    }

    public SensitiveViewRegistry getSensitiveViewRegistry() {
        return sensitiveViewRegistry;
    }

    public ComposeOcclusionRepository getComposeOcclusionRepository() {
        return composeOcclusionRepository;
    }

    public OcclusionScreenState getOcclusionScreenState() {
        return occlusionScreenState;
    }

    public TextOcclusionEngine getTextOcclusionEngine() {
        return textOcclusionEngine;
    }
}
