package com.nordetix.filter.opengl.filter;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.nordetix.filter.opengl.utils.OpenGLUtils;

import java.nio.FloatBuffer;

/**
 * Draws the border points as a closed white line. It is not an AbsOpenGLImageFilter, which
 * creates one of these for itself.
 */
public class BoarderFilter {
    private int mProgram;
    private int mPositionLocation;
    private int mPositionMatrixLocation;
    private int mVertexCount;
    private final float[] mMatrix = new float[16];

    public void init() {
        mProgram = OpenGLUtils.buildProgram(AbsOpenGLImageFilter.BOARDER_VERTEX_SHADER, AbsOpenGLImageFilter.BOARDER_FRAGMENT_SHADER);
        mPositionLocation = GLES20.glGetAttribLocation(mProgram, "position");
        mPositionMatrixLocation = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        Matrix.setIdentityM(mMatrix, 0);
    }

    public void destroy() {
        GLES20.glDeleteProgram(mProgram);
    }

    public void setVertexCount(int count) {
        mVertexCount = count;
    }

    public void onDraw(int texture, FloatBuffer boarderBuffer, FloatBuffer textureBuffer) {
        GLES20.glUseProgram(mProgram);
        // setBoarder leaves the position at the end of the buffer.
        boarderBuffer.position(0);
        GLES20.glVertexAttribPointer(mPositionLocation, 2, GLES20.GL_FLOAT, false, 0, boarderBuffer);
        GLES20.glEnableVertexAttribArray(mPositionLocation);
        GLES20.glUniformMatrix4fv(mPositionMatrixLocation, 1, false, mMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_LINE_LOOP, 0, mVertexCount);
        GLES20.glDisableVertexAttribArray(mPositionLocation);
    }
}
