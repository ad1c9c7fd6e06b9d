package com.uxcam.screenshot.state;

/**
 * The screen capture's shared state: the last tracked orientation, the stop and occlusion
 * switches, the recorded frame's offset on the screen and the customer's capture settings.
 */
public final class ScreenshotStateHolder {

    private volatile int orientation = -1;
    private volatile boolean waitingToStop;
    private volatile boolean occludeScreen;
    private volatile int xOffset;
    private volatile int yOffset;
    private volatile boolean flutter;
    private volatile boolean improvedScreenCaptureEnabledForCustomer;
    private volatile boolean honorFlagSecure;

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public boolean isWaitingToStop() {
        return waitingToStop;
    }

    public void setWaitingToStop(boolean waitingToStop) {
        this.waitingToStop = waitingToStop;
    }

    /**
     * While set, frames are captured fully occluded.
     */
    public boolean isOccludeScreen() {
        return occludeScreen;
    }

    public void setOccludeScreenAndWaitingToStop(boolean value) {
        this.occludeScreen = value;
        this.waitingToStop = value;
    }

    public int getXOffset() {
        return xOffset;
    }

    public int getYOffset() {
        return yOffset;
    }

    public boolean isFlutter() {
        return flutter;
    }

    public void setIsImprovedScreenCaptureEnabledForCustomer(boolean enabled) {
        this.improvedScreenCaptureEnabledForCustomer = enabled;
    }

    public boolean isHonorFlagSecure() {
        return honorFlagSecure;
    }

    public void setHonorFlagSecure(boolean honorFlagSecure) {
        this.honorFlagSecure = honorFlagSecure;
    }
}
