/*
 * Draws a bitmap texture as a quad pinned to the top-left corner of the view, sized by the
 * bitmap's share of the view. A background thread advances a rotation and a downward offset about
 * sixty times a second until it is ended. onViewChange must run before setTexture so the size
 * ratios have a nonzero divisor.
 */
package com.nordetix.filter.opengl.bean;

import android.graphics.Bitmap;

import com.nordetix.filter.opengl.utils.OpenGLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class TextureAnimationObject {
    private final int FLOAT_SIZE = 4;
    private final int ON_SECOND = 1000;
    private final int FPS = 60;

    private FloatBuffer mVertexBuffer;
    private FloatBuffer mTextureCoordinateBuffer;
    private float mTranslateY;
    private float mRotation;
    private int mViewWidth;
    private int mViewHeight;

    private float mRotatePerSecond = 180.0f;
    private float mDownPerSecond = 0.1f;
    private int mTexture = OpenGLUtils.NO_TEXTURE;

    private AnimationThread mAnimationThread;

    public TextureAnimationObject() {
        initTextureCoordinate();
    }

    private void initTextureCoordinate() {
        // Pairs in vertex order: top-left, bottom-left, top-right, bottom-right.
        float textureCoorinate[] = {0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f};
        mTextureCoordinateBuffer = ByteBuffer.allocateDirect(textureCoorinate.length * FLOAT_SIZE).
                order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTextureCoordinateBuffer.put(textureCoorinate);
        mTextureCoordinateBuffer.position(0);
    }

    public void onViewChange(int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
    }

    public void draw() {

    }


    /**
     * call this must in opengl thread.
     */
    public void setTexture(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // For example, a 540-pixel-wide bitmap in a 1080-pixel view gives 0.5, so the quad spans x
        // from -1 to -0.5. With a view width of 0 the ratio becomes infinite.
        float startX = (float) width / mViewWidth;
        float startY = (float) height / mViewHeight;
        initVertexBuffer(startX, startY);
        mTexture = OpenGLUtils.loadTexture(bitmap, mTexture);
    }

    private void initVertexBuffer(float width, float height) {
        // Corners run top-left, bottom-left, top-right, bottom-right, matching the texture
        // coordinate order for a triangle strip.
        float vertex[] = {-1, 1, -1, 1f - height, -1f + width, 1, -1f + width, 1f - height};
        mVertexBuffer = ByteBuffer.allocateDirect(vertex.length * FLOAT_SIZE).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mVertexBuffer.put(vertex);
        mVertexBuffer.position(0);
    }

    /**
     * A new thread starts only when none exists or the previous one has ended, so repeated calls
     * never run two at once.
     */
    public void startAnimation() {
        if (mAnimationThread == null || mAnimationThread.isEnded()) {
            mAnimationThread = new AnimationThread();
            mAnimationThread.start();
        }
    }

    public void endAnimation() {
        if (mAnimationThread != null && !mAnimationThread.isEnded()) {
            mAnimationThread.end();
        }
    }

    class AnimationThread extends Thread {
        private volatile boolean isEnd = false;

        @Override
        public void run() {
            super.run();
            while (!isEnd) {
                // Each tick adds 0.1/60 (about 0.0017) to the offset and 180/60 = 3 degrees to the
                // rotation; the sleep is 1000/60 = 16 ms in integer math.
                mTranslateY += mDownPerSecond / FPS;
                mRotation += mRotatePerSecond / FPS;
                try {
                    sleep(ON_SECOND / FPS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public void end() {
            isEnd = true;
        }

        public boolean isEnded() {
            return isEnd;
        }
    }
}
