/*
 * Holds an app key and the recording switches, each starting at a default, and lets them be merged
 * from another instance. Builder owns one private staging instance that its methods change in
 * place. build() copies that instance into a new one through apply. So each built config is
 * separate from the builder and from every other built config. The occlusion list is copied both
 * when the builder takes it and when apply runs, so no caller's list is shared.
 */
package com.uxcam.datamodel;

import com.uxcam.env.Environment;
import com.uxcam.screenshot.model.UXCamOcclusion;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's recording configuration: its app key and the features the SDK applies at start
 * (SdkStarter.applyConfig). Built with {@link Builder}.
 */
public final class UXConfig {

    /** Whether a new session is recorded when the app returns from the background. */
    public enum MultiSessionRecordStatus {
        ENABLED,
        DISABLED,
        DISABLED_BUT_NOT_STARTED
    }

    private String appKey;
    private MultiSessionRecordStatus multiSessionRecordStatus = MultiSessionRecordStatus.ENABLED;
    private boolean automaticScreenNameTaggingEnabled = true;
    private boolean crashHandlingEnabled = true;
    private boolean honorFlagSecure = false;
    private boolean improvedScreenCaptureEnabled = false;
    private boolean experimentalForceQuitVideoRecoveryEnabled = false;
    private boolean verboseLogEnabled = false;
    private boolean verboseDebugModeEnabled = false;
    /**
     * Starts as an empty list rather than null, and both apply and the builder replace it with a
     * copy.
     */
    private List<UXCamOcclusion> occlusions = new ArrayList<>();
    /**
     * Stays null until apply copies another instance's value, and a null there overwrites any
     * value here.
     */
    private Environment environment;

    private UXConfig(String appKey) {
        this.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }

    /**
     * Unlike apply, this takes a null or empty key as given.
     */
    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public MultiSessionRecordStatus getMultiSessionRecordStatus() {
        return multiSessionRecordStatus;
    }

    public void setMultiSessionRecordStatus(MultiSessionRecordStatus multiSessionRecordStatus) {
        this.multiSessionRecordStatus = multiSessionRecordStatus;
    }

    public boolean isAutomaticScreenNameTaggingEnabled() {
        return automaticScreenNameTaggingEnabled;
    }

    public boolean isCrashHandlingEnabled() {
        return crashHandlingEnabled;
    }

    public boolean honorFlagSecure() {
        return honorFlagSecure;
    }

    public boolean isImprovedScreenCaptureEnabled() {
        return improvedScreenCaptureEnabled;
    }

    public boolean isExperimentalForceQuitVideoRecoveryEnabled() {
        return experimentalForceQuitVideoRecoveryEnabled;
    }

    public boolean isVerboseLogEnabled() {
        return verboseLogEnabled;
    }

    public boolean isVerboseDebugModeEnabled() {
        return verboseDebugModeEnabled;
    }

    /**
     * Returns the live list, so a caller who changes it changes this config.
     */
    public List<UXCamOcclusion> getOcclusions() {
        return occlusions;
    }

    public Environment getEnvironment() {
        return environment;
    }

    /**
     * Merges another configuration into this one: a non-empty app key replaces this one, every
     * other setting is taken over as it stands there.
     */
    public void apply(UXConfig other) {
        // A null argument, or this same instance, leaves everything unchanged.
        if (other == null || other == this) return;
        // A null or empty key in the other config keeps this config's key. For example, merging a
        // config keyed "" into one keyed "k1" leaves "k1".
        if (other.appKey != null && !other.appKey.isEmpty()) {
            appKey = other.appKey;
        }
        multiSessionRecordStatus = other.multiSessionRecordStatus;
        automaticScreenNameTaggingEnabled = other.automaticScreenNameTaggingEnabled;
        crashHandlingEnabled = other.crashHandlingEnabled;
        honorFlagSecure = other.honorFlagSecure;
        improvedScreenCaptureEnabled = other.improvedScreenCaptureEnabled;
        experimentalForceQuitVideoRecoveryEnabled = other.experimentalForceQuitVideoRecoveryEnabled;
        verboseLogEnabled = other.verboseLogEnabled;
        verboseDebugModeEnabled = other.verboseDebugModeEnabled;
        // A fresh copy, so later changes to the other config's list do not reach this one.
        occlusions = new ArrayList<>(other.occlusions);
        environment = other.environment;
    }

    public static final class Builder {
        /**
         * The staging instance that each builder method changes and returns this builder for
         * chaining.
         */
        private final UXConfig config;

        public Builder(String appKey) {
            config = new UXConfig(appKey);
        }

        public Builder enableCrashHandling(boolean enabled) {
            config.crashHandlingEnabled = enabled;
            return this;
        }

        public Builder enableAutomaticScreenNameTagging(boolean enabled) {
            config.automaticScreenNameTaggingEnabled = enabled;
            return this;
        }

        public Builder multiSessionRecordStatus(MultiSessionRecordStatus status) {
            config.multiSessionRecordStatus = status;
            return this;
        }

        public Builder occlusions(List<UXCamOcclusion> occlusions) {
            // Copied so the caller can keep using its own list; a null list throws
            // NullPointerException from the ArrayList constructor.
            config.occlusions = new ArrayList<>(occlusions);
            return this;
        }

        public Builder honorFlagSecure(boolean honor) {
            config.honorFlagSecure = honor;
            return this;
        }

        public Builder enableExperimentalForceQuitVideoRecovery(boolean enabled) {
            config.experimentalForceQuitVideoRecoveryEnabled = enabled;
            return this;
        }

        public UXConfig build() {
            // Each call returns a new instance, so building twice gives two independent configs,
            // and builder calls made afterwards do not change configs already built.
            UXConfig built = new UXConfig(config.appKey);
            built.apply(config);
            return built;
        }
    }
}
