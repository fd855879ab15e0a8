package com.nordetix.filter.opengl.utils;

import android.graphics.RectF;

/**
 * Texture coordinates for the quad bottom-left, bottom-right, top-left, top-right. An uploaded
 * bitmap has its top row at t = 0.
 */
public class TextureRotationUtil {

    public static final float[] TEXTURE_NO_ROTATION = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    /**
     * For each quarter turn counterclockwise, the corner of the unturned picture that each
     * corner of the quad shows.
     */
    private static final int[][] TURNS = {{0, 1, 2, 3}, {2, 0, 3, 1}, {3, 2, 1, 0}, {1, 3, 0, 2}};

    /**
     * The part crop (fractions 0..1, top > bottom flips it) turned counterclockwise by angle
     * (0, 90, 180 or 270).
     */
    public static float[] getImageCoordinateRotation(int angle, RectF crop) {
        float[] corners = {crop.left, crop.bottom, crop.right, crop.bottom, crop.left, crop.top, crop.right, crop.top};
        int[] turn = TURNS[angle / 90 % 4];
        float[] result = new float[8];
        for (int i = 0; i < 4; i++) {
            result[i * 2] = corners[turn[i] * 2];
            result[i * 2 + 1] = corners[turn[i] * 2 + 1];
        }
        return result;
    }
}
