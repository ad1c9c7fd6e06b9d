package com.uxcam.internals;

public interface StateHolderBase {
}
