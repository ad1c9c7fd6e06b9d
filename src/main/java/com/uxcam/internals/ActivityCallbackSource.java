package com.uxcam.internals;

public interface ActivityCallbackSource {
}
