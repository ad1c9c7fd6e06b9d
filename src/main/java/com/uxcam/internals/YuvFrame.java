/*
 * Holds a frame's size, color layout and integer sample planes. create sizes the planes from the
 * layout: each component adds its subsampled area to the plane it maps to, and only the non-empty
 * planes out of four possible are allocated, in plane order.
 */
package com.uxcam.internals;

public final class YuvFrame {

    public final int width;
    public final int height;
    public final int[][] planes;
    public final ColorFormat layout;

    public YuvFrame(int width, int height, int[][] planes, ColorFormat layout) {
        this.width = width;
        this.height = height;
        this.planes = planes;
        this.layout = layout;
    }

    public static YuvFrame create(int width, int height, ColorFormat layout) {

        int[] sz = new int[4];
        for (int i = 0; i < layout.componentCount; ++i) {
            int c = layout.componentPlane[i];
            // E.g. a 4×4 frame with chroma shifts of 1 gives 16 for luma and 4 for each chroma
            // component; components that share a plane add into it.
            sz[c] += (width >> layout.componentWidthShift[i]) * (height >> layout.componentHeightShift[i]);
        }
        int numPlanes = 0;
        for (int i = 0; i < 4; ++i) {
            numPlanes += sz[i] != 0 ? 1 : 0;
        }
        int j = 0;
        int[][] planes = new int[numPlanes][];
        // A plane index of size 0 is skipped, so later planes move down in the array.
        for (int i = 0; i < 4; ++i) {
            if (sz[i] != 0) {
                planes[j++] = new int[sz[i]];
            }
        }
        return new YuvFrame(width, height, planes, layout);
    }

    /**
     * Takes a component index, not a plane index; e.g. width 7 with shift 1 gives 3.
     */
    public final int getPlaneWidth(int comp) {
        return width >> layout.componentWidthShift[comp];
    }

    public final int getPlaneHeight(int comp) {
        return height >> layout.componentHeightShift[comp];
    }
}
