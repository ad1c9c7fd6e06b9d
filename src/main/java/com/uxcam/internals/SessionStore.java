package com.uxcam.internals;

// session storage abstraction
public interface SessionStore {
}
