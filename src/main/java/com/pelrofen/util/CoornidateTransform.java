package com.pelrofen.util;

import android.graphics.Matrix;

public class CoornidateTransform {

    /**
     * Maps the points (x,y pairs) through the perspective transform that takes the quad quadSrc
     * onto quadDst (4 corners each, x,y pairs) and writes them, rounded, into out.
     */
    public static void transform(int[] quadSrc, int[] quadDst, int[] pts, int[] out) {
        Matrix matrix = new Matrix();
        matrix.setPolyToPoly(toFloat(quadSrc), 0, toFloat(quadDst), 0, 4);
        float[] mapped = toFloat(pts);
        matrix.mapPoints(mapped);
        for (int i = 0; i < mapped.length; i++) {
            out[i] = Math.round(mapped[i]);
        }
    }

    private static float[] toFloat(int[] values) {
        float[] result = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i];
        }
        return result;
    }
}
