package com.uxcam.internals

/** Base of the events the SDK records into a session's timeline or emits about a session. */
abstract class Event
