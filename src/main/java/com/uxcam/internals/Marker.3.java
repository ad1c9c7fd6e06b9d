package com.uxcam.internals;

public interface Marker {
}
