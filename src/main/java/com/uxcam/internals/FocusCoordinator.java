package com.uxcam.internals;

public interface FocusCoordinator {
}
