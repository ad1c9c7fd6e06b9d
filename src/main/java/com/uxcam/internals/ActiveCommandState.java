/*
 * Field-less CommandState subtype shared through the singleton INSTANCE.
 */
package com.uxcam.internals;

public final class ActiveCommandState extends CommandState {
    public static final ActiveCommandState INSTANCE = new ActiveCommandState();
}
