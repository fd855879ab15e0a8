/*
 * Adds two colour uniforms to whatever FreedomFilter sets before each draw. colorRed and colorGB
 * start as red and cyan, and setColorRed and setColorGB replace them with an int colour's channels
 * scaled to 0..1.
 */
package com.nordetix.filter.opengl.filter;

import android.graphics.Color;
import android.opengl.GLES20;

/**
 * A red/cyan 3D picture: the shader's colorRed tints the left eye, colorGB the right one.
 */
public class ThreeDFilter extends FreedomFilter {
    private float[] mColorRed = {1.0f, 0.0f, 0.0f};
    private float[] mColorGB = {0.0f, 1.0f, 1.0f};

    public ThreeDFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    public void setColorGB(int color) {
        mColorGB = toVec3(color);
    }

    public void setColorRed(int color) {
        mColorRed = toVec3(color);
    }

    private static float[] toVec3(int color) {
        // Alpha is dropped and each channel is divided by 255; for example Color.MAGENTA gives {1,
        // 0, 1}.
        return new float[]{Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f};
    }

    @Override
    public void onPreDrawArray() {
        // The parent's uniforms are set first, and both locations here are looked up by name again
        // on every draw.
        super.onPreDrawArray();
        GLES20.glUniform3fv(GLES20.glGetUniformLocation(getProgram(), "colorRed"), 1, mColorRed, 0);
        GLES20.glUniform3fv(GLES20.glGetUniformLocation(getProgram(), "colorGB"), 1, mColorGB, 0);
    }
}
