package com.uxcam.internals;

/**
 * Same-layout entry of {@link ConverterRegistry}: copies every plane of the source into the
 * target, which must have the same size and layout.
 */
public final class IdentityTransform implements PairChangeListener {
    @Override
    public void onPairChanged(YuvFrame source, YuvFrame target) {
        for (int i = 0; i < source.planes.length; i++) {
            System.arraycopy(source.planes[i], 0, target.planes[i], 0, source.planes[i].length);
        }
    }
}
