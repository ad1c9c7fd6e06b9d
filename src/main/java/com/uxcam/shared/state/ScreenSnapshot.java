package com.uxcam.shared.state;

/**
 * The screen captured frames belong to: its name, the screen before it, the start of its video
 * segment once known, whether its tagging is final, and the occlusion bounds carried over from
 * the previous screen.
 */
public final class ScreenSnapshot {

    private final String screenName;
    private final String previousScreenName;
    private final Long segmentStart;
    private final boolean isFinal;
    private final TransitionOcclusionSnapshot transition;

    public ScreenSnapshot(String screenName, String previousScreenName, Long segmentStart, boolean isFinal,
            TransitionOcclusionSnapshot transition) {
        this.screenName = screenName;
        this.previousScreenName = previousScreenName;
        this.segmentStart = segmentStart;
        this.isFinal = isFinal;
        this.transition = transition;
    }

    public String getScreenName() {
        return screenName;
    }

    public String getPreviousScreenName() {
        return previousScreenName;
    }

    public Long getSegmentStart() {
        return segmentStart;
    }

    public boolean isFinal() {
        return isFinal;
    }

    public TransitionOcclusionSnapshot getTransition() {
        return transition;
    }
}
