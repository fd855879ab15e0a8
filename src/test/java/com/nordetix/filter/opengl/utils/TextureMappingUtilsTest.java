/*
 * Checks the fit-centre vertex quad: a square in a 1000 by 500 area spans x -0.5..0.5, the swapped
 * area gives y -0.5..0.5, and a 950 by 500 picture, missing only five percent, fills the whole
 * quad.
 */
package com.nordetix.filter.opengl.utils;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class TextureMappingUtilsTest {

    @Test
    public void fitCentreLeavesBarsOnTheLongSide() {
        assertArrayEquals(new float[]{-0.5f, -1, 0.5f, -1, -0.5f, 1, 0.5f, 1},
                TextureMappingUtils.getVertexFitCenter(1000, 500, 500, 500), 1e-6f);
        assertArrayEquals(new float[]{-1, -0.5f, 1, -0.5f, -1, 0.5f, 1, 0.5f},
                TextureMappingUtils.getVertexFitCenter(500, 1000, 500, 500), 1e-6f);
    }

    @Test
    public void marginsOfFivePercentOrLessAreDropped() {
        assertArrayEquals(new float[]{-1, -1, 1, -1, -1, 1, 1, 1},
                TextureMappingUtils.getVertexFitCenter(1000, 500, 950, 500), 1e-6f);
    }
}
