package com.uxcam.internals;

/**
 * Sample layouts of a {@link YuvFrame}: for each component its plane and its horizontal and
 * vertical subsampling shift. RGB keeps its three components packed in plane 0.
 */
public enum ColorFormat {
    RGB(3, new int[]{0, 0, 0}, new int[]{0, 0, 0}, new int[]{0, 0, 0}),
    YUV420(3, new int[]{0, 1, 2}, new int[]{0, 1, 1}, new int[]{0, 1, 1}),
    YUV420J(3, new int[]{0, 1, 2}, new int[]{0, 1, 1}, new int[]{0, 1, 1}),
    YUV422(3, new int[]{0, 1, 2}, new int[]{0, 1, 1}, new int[]{0, 0, 0}),
    YUV422J(3, new int[]{0, 1, 2}, new int[]{0, 1, 1}, new int[]{0, 0, 0}),
    YUV422_10(3, new int[]{0, 1, 2}, new int[]{0, 1, 1}, new int[]{0, 0, 0}),
    YUV444(3, new int[]{0, 1, 2}, new int[]{0, 0, 0}, new int[]{0, 0, 0}),
    YUV444J(3, new int[]{0, 1, 2}, new int[]{0, 0, 0}, new int[]{0, 0, 0}),
    YUV444_10(3, new int[]{0, 1, 2}, new int[]{0, 0, 0}, new int[]{0, 0, 0});

    public final int componentCount;
    public final int[] componentPlane;
    public final int[] componentWidthShift;
    public final int[] componentHeightShift;

    ColorFormat(int componentCount, int[] componentPlane, int[] componentWidthShift, int[] componentHeightShift) {
        this.componentCount = componentCount;
        this.componentPlane = componentPlane;
        this.componentWidthShift = componentWidthShift;
        this.componentHeightShift = componentHeightShift;
    }
}
