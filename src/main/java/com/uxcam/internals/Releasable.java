package com.uxcam.internals;

public interface Releasable {
}
