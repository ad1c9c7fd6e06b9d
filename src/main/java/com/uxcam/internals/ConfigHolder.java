/*
 * Shares one CodecPair across threads through a volatile static field.
 */
package com.uxcam.internals;

public abstract class ConfigHolder {
    public static volatile CodecPair current;
}
