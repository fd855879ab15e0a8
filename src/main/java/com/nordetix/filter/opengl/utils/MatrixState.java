/*
 * Keeps a current model matrix with a push/pop stack, plus separate camera and projection
 * matrices, and multiplies them into one matrix for a shader. setInitStack must run before
 * translate, rotate, pushMatrix or getFinalMatrix, because the current matrix starts out null.
 */
package com.nordetix.filter.opengl.utils;

import android.opengl.Matrix;

import java.util.Stack;

/**
 * A model matrix stack with a camera and a projection.
 */
public class MatrixState {
    private final float[] mProjectMatrix = new float[16];
    private final float[] mCameraMatrix = new float[16];
    private float[] mCurrentMatrix;
    private final Stack<float[]> mStack = new Stack<float[]>();

    public void setInitStack() {
        mCurrentMatrix = new float[16];
        Matrix.setIdentityM(mCurrentMatrix, 0);
    }

    public void pushMatrix() {
        // A copy is pushed, so later translate or rotate calls change only the current matrix and
        // leave the saved one as it was.
        mStack.push(mCurrentMatrix.clone());
    }

    public void popMatrix() {
        // The popped copy becomes current; popping an empty stack throws EmptyStackException.
        mCurrentMatrix = mStack.pop();
    }

    public void translate(float x, float y, float z) {
        Matrix.translateM(mCurrentMatrix, 0, x, y, z);
    }

    public void rotate(float angle, float x, float y, float z) {
        Matrix.rotateM(mCurrentMatrix, 0, angle, x, y, z);
    }

    public void setCamera(float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ,
                          float upX, float upY, float upZ) {
        Matrix.setLookAtM(mCameraMatrix, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
    }

    public void setProjectFrustum(float left, float right, float bottom, float top, float near, float far) {
        Matrix.frustumM(mProjectMatrix, 0, left, right, bottom, top, near, far);
    }

    /**
     * projection x camera x current model.
     */
    public float[] getFinalMatrix() {
        float[] cameraModel = new float[16];
        // Each product goes into a fresh array, so the camera and model matrices stay unchanged
        // and every call returns a new array.
        Matrix.multiplyMM(cameraModel, 0, mCameraMatrix, 0, mCurrentMatrix, 0);
        float[] result = new float[16];
        Matrix.multiplyMM(result, 0, mProjectMatrix, 0, cameraModel, 0);
        return result;
    }
}
