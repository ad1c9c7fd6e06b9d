/*
 * Callback interface that receives a string key paired with a boolean value.
 */
package com.uxcam.internals;

public interface ChangeListener {
    void onChanged(String key, boolean value);
}
