/*
 * Maps a gesture code, as stored in GestureData, to the name shown for it. Codes 7 to 9 and any
 * other unlisted value give "Unknown".
 */
package com.uxcam.screenaction.models;

/**
 * Names of the gesture codes.
 */
public final class KeyConstant {

    private KeyConstant() {
    }

    public static String getGestureName(int gesture) {
        switch (gesture) {
            case 0: return "Tap";
            case 1: return "Double Tap";
            case 2: return "Swipe Up";
            case 3: return "Swipe Down";
            case 4: return "Swipe Left";
            case 5: return "Swipe Right";
            case 6: return "Long Press";
            case 10: return "Orientation Change";
            // 11 names a whole scroll trail; the trail's own points are recoded to 12.
            case 11: return "Scroll";
            case 12: return "Scroll Point";
            default: return "Unknown";
        }
    }
}
