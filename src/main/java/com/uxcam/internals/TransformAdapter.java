package com.uxcam.internals;

import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.Transform;

/**
 * Runs one of JCodec's colour transforms on {@link YuvFrame}s, for the pairs of
 * {@link ConverterRegistry} that have no converter of their own here. The frames' planes are
 * shared with the pictures, not copied.
 */
public final class TransformAdapter implements PairChangeListener {
    public final Transform transform;

    public TransformAdapter(Transform transform) {
        this.transform = transform;
    }

    @Override
    public void onPairChanged(YuvFrame source, YuvFrame target) {
        transform.transform(toPicture(source), toPicture(target));
    }

    public static Picture toPicture(YuvFrame frame) {
        return new Picture(frame.width, frame.height, frame.planes, ColorSpace.valueOf(frame.layout.name()));
    }
}
