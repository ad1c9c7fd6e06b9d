package com.uxcam.internals;

public final class Marker {
}
