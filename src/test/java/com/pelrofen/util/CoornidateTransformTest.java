package com.pelrofen.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoornidateTransformTest {

    @Test
    public void mapsCornersOntoOtherQuad() {
        int[] src = {0, 0, 100, 0, 100, 50, 0, 50};
        int[] dst = {10, 20, 200, 5, 180, 160, 30, 120};
        int[] out = new int[8];
        CoornidateTransform.transform(src, dst, src, out);
        assertArrayEquals(dst, out);
    }
}
