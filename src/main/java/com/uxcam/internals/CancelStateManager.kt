/*
 * Holds a PreferencesStore as preferenceHelper and declares nothing else.
 */
package com.uxcam.internals

class CancelStateManager(val preferenceHelper: PreferencesStore)
