package com.uxcam.internals;

/**
 * Built once when RecordContainer loads.
 */
public final class RecordContainerFactory {
}
