/*
 * Field-less CommandState subtype shared through the singleton INSTANCE.
 */
package com.uxcam.internals;

public final class IdleCommandState extends CommandState {
    public static final IdleCommandState INSTANCE = new IdleCommandState();
}
