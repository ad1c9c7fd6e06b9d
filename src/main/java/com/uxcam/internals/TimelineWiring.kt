/*
 * Groups the timeline handler with a nullable ReferenceHolder logger.
 */
package com.uxcam.internals

class TimelineWiring(
    val timelineHandler: TimelineHandler,
    sdkEventLogger: EventBuilder,
    val logger: ReferenceHolder?,
)
