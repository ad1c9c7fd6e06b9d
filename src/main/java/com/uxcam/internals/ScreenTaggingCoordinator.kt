/*
 * Decides whether an activity's screen gets tagged and under which name, then pushes each accepted
 * tag into the occlusion state, the screen context provider and the timeline handler. Requests
 * reach tagScreen directly or through tagActivity and triggerAutoTag. ActivityGate rules on each
 * request, and some denied requests are queued in ScreenTagState. flushPendingRequests replays
 * that queue when the session starts, and onWindowFocusChanged replays it for an activity that
 * gains focus. Accepted requests go through name resolution, a per-activity duplicate check and
 * the recording steps, then recordTaggedDecision updates the shared maps. All per-activity state
 * is keyed by System.identityHashCode. resetSession clears it but carries the last activity's name
 * forward to the next flush.
 */
package com.uxcam.internals

import android.app.Activity
import android.graphics.Rect
import android.os.Build
import android.os.SystemClock
import com.uxcam.SessionConstants
import com.uxcam.datamodel.DataModelConfig
import com.uxcam.screenaction.di.ScreenActionModule
import com.uxcam.screenaction.utils.Util
import com.uxcam.screenshot.di.ScreenshotModule
import com.uxcam.shared.state.TransitionOcclusionRect
import com.uxcam.shared.state.TransitionOcclusionSnapshot
import java.lang.ref.WeakReference
import java.util.ArrayList

/**
 * sessionRepository only feeds ActivityGate, and timelineRepository only feeds TimelineWiring;
 * sdkEventLogger is also kept as eventLogger for reporting triggerAutoTag failures.
 */
class ScreenTaggingCoordinator(
    timelineHandler: TimelineHandler,
    sessionRepository: SessionTracker,
    sdkEventLogger: EventBuilder,
    timelineRepository: ReferenceHolder?,
) : FocusCoordinator {

    /**
     * Holds per-activity focus flags, the set of known activity ids and a weak reference to the
     * last activity; the focus callbacks, appendPending and the session methods write to it.
     */
    val focusTracker = ActivityFocusState()
    /**
     * explicitNames holds names saved from denied requests, taggedNames the last tagged name per
     * activity (used for duplicates), and fragmentNames the last manual name, which resetSession
     * does not clear.
     */
    val screenState = ScreenTagState()
    val nameResolver = ScreenNameResolver()
    val activityGate = ActivityGate(sessionRepository)
    val timelineRecorder = TimelineWiring(timelineHandler, sdkEventLogger, timelineRepository)
    val eventLogger = sdkEventLogger

    /**
     * Read once, at construction, from a JVM system property; when true, the skip, duplicate and
     * success paths print through logDebug.
     */
    val debugLogging = java.lang.Boolean.getBoolean("uxcam.tag.debug")

    /**
     * Stays false until flushPendingRequests and is handed to the gate, so requests made before
     * then are denied and may be queued.
     */
    var sessionActive = false

    /**
     * Stamped onto every request that tagActivity builds; resetSession and flushPendingRequests
     * set it.
     */
    var sessionEpoch = 0L


    override fun tagScreen(request: ScreenTagRequest): ScreenTagOutcome {
        // The activity is held weakly; if it has been collected, the request is skipped and
        // nothing is queued.
        val activity = request.activityRef.get()
            ?: return SkippedOutcome(DenialReason.CONFIGURATION_CHANGING, "Activity reference lost")

        val policy = activityGate.evaluate(activity, request, focusTracker, screenState, sessionActive)
        if (!policy.allow) {
            // If the gate ever denies without a reason, the !! throws here.
            val reason = policy.reason!!
            // Runs before returning so that a denied request can be replayed later; appendPending
            // decides which reasons queue it.
            appendPending(activity, request, reason)
            val detail = skipDetail(reason)
            if (debugLogging) {
                logDebug("Skip mode=${request.mode} reason=$reason detail=$detail")
            }
            return SkippedOutcome(reason, detail)
        }

        // Name priority: explicit name, requested name, last manual name, activity class name
        val activityId = System.identityHashCode(activity)
        // A name saved from an earlier denied request for this activity wins over everything, even
        // this request's own providedName.
        var name: String? = screenState.explicitNames[activityId]?.takeIf { it.isNotBlank() }
        val manualName = screenState.fragmentNames[activityId]?.takeIf { it.isNotBlank() }
        val automaticTagging = isAutomaticTaggingEnabled()
        if (name == null) {
            val providedName = request.providedName
            name = when {
                !providedName.isNullOrBlank() -> providedName
                // Example: an AUTO request with no name, on an activity once tagged manually as
                // "Checkout", resolves to "Checkout".
                request.mode == ScreenTagMode.AUTO && manualName != null -> manualName
                // With automatic tagging off, AUTO falls back to "unknown"; MANUAL and
                // AUTO_FRAGMENT without a name still fall back to the class simple name.
                request.mode == ScreenTagMode.AUTO && !automaticTagging -> "unknown"
                else -> activity.javaClass.simpleName
            }
        }
        // Every branch above assigns a string, so the !! holds; trimming makes " Home " and "Home"
        // compare equal in the duplicate check.
        val trimmedName = name!!.trim()
        // A name can still be empty here, for example from an anonymous activity class, whose
        // simpleName is empty.
        val resolved = (
            if (trimmedName.isEmpty()) {
                null
            } else {
                ResolvedName(
                    trimmedName,
                    request.mode == ScreenTagMode.MANUAL,
                    request.mode == ScreenTagMode.AUTO_FRAGMENT,
                )
            }
            ) ?: return SkippedOutcome(DenialReason.BLANK_NAME, "Screen name is blank")

        // Only the same name as the last one tagged for this same activity counts as a duplicate.
        val duplicateReason = dedupChecker.duplicateReason(activity, resolved, screenState)
        if (duplicateReason != null) {
            if (debugLogging) {
                logDebug("Skipping duplicate name=${resolved.name} activityId=${System.identityHashCode(activity)} reason=$duplicateReason")
            }
            return SkippedOutcome(duplicateReason, "Screen already tagged for activityId=${System.identityHashCode(activity)}")
        }

        val decision = ScreenTagDecision(
            screenName = resolved.name,
            tagger = request.tagger ?: "",
            activityId = System.identityHashCode(activity),
            epoch = request.epoch,
            isManual = resolved.isManual,
            isFragment = resolved.isFragment,
            sessionRelativeTimeMs = (request.timestampMs - screenState.resumeElapsedMs).coerceAtLeast(0),
        )

        // Read before recordTaggedDecision replaces lastDecision, so this is the previously tagged
        // screen.
        val previousScreenName = screenState.lastDecision?.screenName

        // Captures the transition occlusion rects registered so far before the clear below; it is
        // null when there are none or when a lookup throws.
        val snapshot = try {
            val screenshotModule = ScreenshotModule.getInstance()
            val viewRects: List<TransitionOcclusionRect> = screenshotModule.sensitiveViewRegistry.allTransitionRects()
            val composeRects: List<Rect> = screenshotModule.composeOcclusionRepository.allTransitionRects()
            if (viewRects.isNotEmpty() || composeRects.isNotEmpty()) {
                TransitionOcclusionSnapshot(viewRects, composeRects)
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
        try {
            // First occlusion update, passing false and the snapshot; the last one passes true,
            // the segment start and no snapshot.
            ScreenshotModule.getInstance().occlusionScreenState.update(decision.screenName, previousScreenName, null, false, snapshot)
        } catch (e: Exception) {
        }
        try {
            // Must follow the snapshot; clearing first would always leave the snapshot empty.
            ScreenshotModule.getInstance().composeOcclusionRepository.clear()
            ScreenshotModule.getInstance().sensitiveViewRegistry.clearViewInstances()
        } catch (e: Exception) {
        }

        val screenEvent = dedupChecker.buildScreenEvent(decision)
        // When there is no current context, the transition, the segment start and the
        // screen-context capture are all skipped.
        val host = timelineRecorder.logger?.switcher?.currentContext?.get()
        if (host != null) {
            try {
                // The first screen after a reset has no previous decision, so "unknown" stands in
                // as the previous name.
                host.screenContextProvider.beginTransition(previousScreenName ?: "unknown", decision.screenName)
            } catch (e: Exception) {
            }
        }

        // The request's own time: resume 1000 ms with relative time 2000 gives 3000.
        val screenTime = screenState.resumeElapsedMs + decision.sessionRelativeTimeMs.coerceAtLeast(0)
        val context = Util.getCurrentApplicationContext()
        // Passed to addScreen as null when there is no host or when the lookup fails.
        val segmentStart: Long? = if (host != null) {
            try {
                host.screenContextProvider.currentSegment()?.startTime
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }

        // A plain cast outside the try; a handler of another type throws ClassCastException to the
        // caller.
        val timelineHandler = timelineRecorder.timelineHandler as GestureDetectors
        try {
            if (screenEvent.name.isNotBlank()) {
                timelineHandler.updateScreenName(screenEvent.name)
                val activityTracker = timelineHandler.activityTracker
                // An excluded activity only sets up the timeline while it is still empty
                val excluded = DataModelConfig.excludedActivities.any { it == activityTracker.currentScreenName }
                // An excluded screen is still added when the timeline is empty, but under the name
                // "unknown".
                if (!excluded || timelineHandler.timelineAccessor.entries.isEmpty()) {
                    if (excluded) {
                        timelineHandler.updateScreenName("unknown")
                    }
                    // On an empty timeline, fills in blank activityName values on the repository's
                    // buffered entries; a null current screen name makes the !! throw, which the
                    // catch below handles.
                    if (timelineHandler.timelineAccessor.entries.isEmpty()) {
                        for (entry in timelineHandler.timelineRepository.timelineDataList) {
                            if (entry != null) {
                                val entryActivity: String = entry.activityName
                                if (entryActivity.isEmpty()) {
                                    entry.activityName = timelineHandler.activityTracker.currentScreenName!!
                                }
                            }
                        }
                    }
                    timelineHandler.updateContext(context)
                    timelineHandler.addScreen(screenTime, screenEvent, segmentStart)
                    val orientation = activity.resources?.configuration?.orientation
                    val recordedOrientation = timelineHandler.recordingState.orientation
                    // Fires when the orientation is unknown or differs from the recorded one,
                    // unless recording is waiting to stop; the recorded value changes only when it
                    // is known.
                    if ((orientation == null || recordedOrientation != orientation) && !timelineHandler.recordingState.isWaitingToStop) {
                        if (orientation != null) {
                            timelineHandler.recordingState.orientation = orientation
                        }
                        timelineHandler.eventRecorder.emitGesture(10, 0.0f, 0.0f)
                    }
                    if (DataModelConfig.layoutLoopEnabled) {
                        timelineHandler.layoutLooper.loopLayout()
                    }
                }
            }
        } catch (e: Exception) {
            // A timeline failure is printed and reported, but tagScreen goes on and still returns
            // success.
            e.printStackTrace()
            val marker = timelineHandler.sdkEventLogger.start("TimelineHandler::setupTimelineHandler()")
            marker.put("reason", e.message)
            marker.send(2)
        }

        if (host != null) {
            try {
                host.screenContextProvider.captureScreenContext(screenEvent, activity)
            } catch (e: Exception) {
            }
        }
        try {
            val segment = host?.screenContextProvider?.currentSegment()
            // Second occlusion update, made after the screen was added, so the current segment's
            // start time can be passed.
            ScreenshotModule.getInstance().occlusionScreenState.update(decision.screenName, previousScreenName, segment?.startTime, true, null)
        } catch (e: Exception) {
        }

        val result = SuccessOutcome(
            screenId = "${request.timestampMs}_${decision.activityId}",
            screenName = decision.screenName,
            epoch = decision.epoch,
            latencyMs = SystemClock.elapsedRealtime() - request.timestampMs,
        )

        // Only successful tags are recorded, so skipped requests never affect duplicate detection.
        recordTaggedDecision(decision)

        if (debugLogging) {
            logDebug("Tagged screen=${result.screenName} mode=${request.mode} manual=${decision.isManual} fragment=${decision.isFragment}")
        }

        return result
    }

    override fun resetSession(epoch: Long) {
        // Captures the last activity and its tagged or manual name before the maps are cleared, so
        // flushPendingRequests can tag it again in the new session.
        val transitionActivity = focusTracker.lastActivity?.get()
        val transitionInfo = if (transitionActivity != null) {
            val id = System.identityHashCode(transitionActivity)
            val name = screenState.taggedNames[id] ?: screenState.fragmentNames[id]
            transitionActivity to name
        } else null
        activityGate.trackedActivities.clear()
        focusTracker.activityIds.clear()
        focusTracker.focusByActivity.clear()
        focusTracker.lastActivity = null

        // While this is false, the gate denies new requests until the next flush.
        sessionActive = false
        sessionEpoch = epoch
        // New baseline for sessionRelativeTimeMs in tagScreen.
        screenState.resumeElapsedMs = SystemClock.elapsedRealtime()
        // Requests queued in the old session are dropped; fragmentNames is left as is, so manual
        // names carry across resets.
        screenState.pendingRequests.clear()
        screenState.explicitNames.clear()
        screenState.taggedNames.clear()
        screenState.lastDecision = null
        screenState.pendingTransition = null
        // Only a weak reference and the name are kept, so the activity can still be collected
        // before the flush.
        screenState.pendingTransition = transitionInfo?.let { (activity, name) -> activity?.let { WeakReference(it) to name } }
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Drops this activity's focus and tagged name, so a later activity with the same identity
        // hash is not treated as a duplicate.
        val id = System.identityHashCode(activity)
        focusTracker.activityIds.remove(id)
        focusTracker.focusByActivity.remove(id)
        screenState.taggedNames.remove(id)
    }

    override fun flushPendingRequests(epoch: Long) {
        // The epoch and active flag are set before the replay so the gate can allow it; the queue
        // is copied and cleared first so requests denied again re-enqueue instead of looping.
        sessionEpoch = epoch
        sessionActive = true
        val pending = screenState.pendingRequests.toList()
        screenState.pendingRequests.clear()

        for (request in pending) {
            // Each replayed request keeps its original epoch and timestamp.
            tagScreen(request)
        }

        val transition = screenState.pendingTransition
        screenState.pendingTransition = null
        // The transition is dropped if its activity was collected after the reset.
        val transitionInfo = transition?.let { (ref, name) -> ref?.get()?.let { it to name } }

        transitionInfo?.let { (activity, name) ->
            val activityId = System.identityHashCode(activity)
            // The activity is registered as known and last before being tagged in AUTO mode under
            // its previous name.
            focusTracker.activityIds.add(activityId)
            focusTracker.lastActivity = WeakReference(activity)
            tagActivity(
                activity = activity,
                mode = ScreenTagMode.AUTO,
                source = TagSource.SERVICE_HANDLER,
                providedName = name,
                tagger = SessionConstants.TAGGER,
            )
        }
    }

    override fun recordWindowFocus(activity: Activity) {
        val hasFocus = try {
            // API 29 and later ask the activity; older versions ask the decor view; any failure
            // counts as unfocused.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                activity.hasWindowFocus()
            } else {
                activity.window?.decorView?.hasWindowFocus() ?: false
            }
        } catch (e: Exception) {
            false
        }
        focusTracker.focusByActivity[System.identityHashCode(activity)] = hasFocus
        focusTracker.lastActivity = WeakReference(activity)
    }

    override fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {
        val activityId = System.identityHashCode(activity)
        focusTracker.focusByActivity[activityId] = hasFocus
        focusTracker.lastActivity = WeakReference(activity)
        if (hasFocus) {
            // On gaining focus, only queued requests for this activity are removed and replayed;
            // the rest, including those whose activity was collected, stay queued.
            val pending: List<ScreenTagRequest> = if (screenState.pendingRequests.isEmpty()) {
                emptyList()
            } else {
                val matched = ArrayList<ScreenTagRequest>()
                val iterator = screenState.pendingRequests.iterator()
                while (iterator.hasNext()) {
                    val request = iterator.next()
                    val requestActivityId = request.activityRef.get()?.let { System.identityHashCode(it) }
                    if (requestActivityId == null || requestActivityId != activityId) {
                        continue
                    }
                    matched.add(request)
                    iterator.remove()
                }
                matched
            }

            for (request in pending) {
                tagScreen(request)
            }
        }

        // Fires only if a saved name is still present after the replay above; the auto tag then
        // picks it up as the explicit name.
        if (hasFocus && screenState.explicitNames[activityId] != null) {
            triggerAutoTag(activity, TagSource.WINDOW_FOCUS)
        }
    }

    /**
     * Does nothing when automatic tagging is off; failures are reported through eventLogger
     * instead of being thrown.
     */
    fun triggerAutoTag(activity: Activity, source: TagSource) {
        val automaticTagging = isAutomaticTaggingEnabled()
        if (automaticTagging) {
            try {
                tagActivity(activity, ScreenTagMode.AUTO, source, null, null)
            } catch (e: Exception) {
                val marker = eventLogger.start("ScreenTaggingCoordinator::triggerAutoTag()")
                marker.put("reason", e.message)
                marker.send(2)
            }
        }
    }

    /**
     * Builds a request stamped with the current session epoch and elapsedRealtime, the time base
     * that tagScreen's latency and relative times expect.
     */
    fun tagActivity(
        activity: Activity,
        mode: ScreenTagMode,
        source: TagSource,
        providedName: String?,
        tagger: String?,
    ): ScreenTagOutcome {
        return tagScreen(
            ScreenTagRequest(
                activityRef = WeakReference(activity),
                mode = mode,
                source = source,
                providedName = providedName,
                tagger = tagger,
                epoch = sessionEpoch,
                timestampMs = SystemClock.elapsedRealtime(),
            ),
        )
    }

    /**
     * Creates the shared RecordingComponents lazily; any failure, including a failed creation,
     * counts as enabled.
     */
    private fun isAutomaticTaggingEnabled(): Boolean = try {
        if (RecordingComponents.INSTANCE == null) {
            RecordingComponents.INSTANCE = RecordingComponents(ScreenshotModule.getInstance(), ScreenActionModule.getInstance())
        }
        val container = RecordingComponents.INSTANCE!!
        container.getSettingsStore().config.isAutomaticScreenNameTaggingEnabled
    } catch (e: Exception) {
        true
    }

    /**
     * Reasons not listed fall back to their enum name.
     */
    private fun skipDetail(reason: DenialReason): String = when (reason) {
        DenialReason.SDK_NOT_INITIALIZED -> "SDK not initialized"
        DenialReason.SESSION_INACTIVE -> "Session inactive"
        DenialReason.EPOCH_MISMATCH -> "Session epoch mismatch"
        DenialReason.ACTIVITY_NOT_RESUMED -> "Activity not resumed"
        DenialReason.ACTIVITY_NOT_FOCUSED -> "Activity lacks window focus"
        DenialReason.CONFIGURATION_CHANGING -> "Activity changing configurations"
        DenialReason.DEBOUNCED -> "Debounced"
        else -> "Skipped: $reason"
    }

    private fun appendPending(activity: Activity, request: ScreenTagRequest, reason: DenialReason) {
        val activityId = System.identityHashCode(activity)
        // When the SDK or session is not ready, the request is queued and the activity is marked
        // as known and focused; a missing-focus denial only queues it, and other denials drop it.
        when (reason) {
            DenialReason.SDK_NOT_INITIALIZED,
            DenialReason.SESSION_INACTIVE,
            -> {
                screenState.enqueue(request)
                focusTracker.activityIds.add(System.identityHashCode(activity))
                focusTracker.lastActivity = WeakReference(activity)
                focusTracker.focusByActivity[System.identityHashCode(activity)] = true
                focusTracker.lastActivity = WeakReference(activity)
            }
            DenialReason.ACTIVITY_NOT_FOCUSED -> screenState.enqueue(request)
            else -> Unit
        }
        // Whatever the reason, a non-blank manual or fragment name is saved so that the next
        // successful tag for this activity uses it.
        if (request.mode == ScreenTagMode.MANUAL || request.mode == ScreenTagMode.AUTO_FRAGMENT) {
            request.providedName?.takeIf { it.isNotBlank() }?.let {
                screenState.explicitNames[activityId] = it
            }
        }
    }

    private fun recordTaggedDecision(decision: ScreenTagDecision) {
        // taggedNames drives the duplicate check; the saved explicit name is used up, and a manual
        // name also becomes the AUTO fallback for this activity.
        screenState.taggedNames[decision.activityId] = decision.screenName
        screenState.explicitNames.remove(decision.activityId)
        screenState.lastDecision = decision
        if (decision.isManual) {
            screenState.fragmentNames[decision.activityId] = decision.screenName
        }
    }

    private fun logDebug(message: String) {
        // Writes to standard output.
        println("[ScreenTaggingCoordinator] $message")
    }

    private val dedupChecker = object {
        fun duplicateReason(activity: Activity, resolved: ResolvedName, state: ScreenTagState): DenialReason? {
            val activityId = System.identityHashCode(activity)
            val lastName = state.taggedNames[activityId]
            // Example: tagging "Home" twice in a row on one activity is a duplicate, but "Home",
            // "Cart", "Home" is not.
            if (lastName != resolved.name) return null
            return if (resolved.isManual || resolved.isFragment) {
                DenialReason.DUPLICATE_NAME_RECENT
            } else {
                DenialReason.DUPLICATE_ACTIVITY
            }
        }

        fun buildScreenEvent(decision: ScreenTagDecision): Screen {
            // The second positional argument is the manual flag.
            return Screen(decision.screenName, decision.isManual, isFragment = decision.isFragment, tagger = decision.tagger)
        }
    }

}
