/*
 * The constructor picks an 8-bit RGBA config that supports pbuffers and ES 2, then creates the
 * context and the surface and makes them current. setRenderer must come before getBitmap, which
 * calls the renderer's draw callback and reads the pbuffer back. destroy unbinds the context
 * before deleting the surface and the context.
 */
package com.nordetix.filter.opengl.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.IntBuffer;

/**
 * An offscreen EGL pbuffer of a fixed size, current on the thread that made it, that drives a
 * renderer once and reads its frame back.
 */
public class PixelBuffer {
    private final int mWidth;
    private final int mHeight;
    private GLSurfaceView.Renderer mRenderer;
    private final EGLDisplay mDisplay;
    private final EGLContext mContext;
    private final EGLSurface mSurface;

    public PixelBuffer(int width, int height) {
        mWidth = width;
        mHeight = height;
        mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // Major and minor version land in the two slots of one array and are not read afterwards.
        EGL14.eglInitialize(mDisplay, version, 0, version, 1);
        int[] configAttributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] configCount = new int[1];
        // Asks for at most one matching config and uses the first slot.
        EGL14.eglChooseConfig(mDisplay, configAttributes, 0, configs, 0, 1, configCount, 0);
        // Client version 2 matches the ES2 renderable bit requested in the config.
        mContext = EGL14.eglCreateContext(mDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        mSurface = EGL14.eglCreatePbufferSurface(mDisplay, configs[0],
                new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext);
    }

    public void setRenderer(GLSurfaceView.Renderer renderer) {
        mRenderer = renderer;
        // The GL arguments are null, so a renderer given here must not use them; the size always
        // comes from the pbuffer.
        mRenderer.onSurfaceCreated(null, null);
        mRenderer.onSurfaceChanged(null, mWidth, mHeight);
    }

    /**
     * Draws one frame and returns it upright.
     */
    public Bitmap getBitmap() {
        mRenderer.onDrawFrame(null);
        // RGBA with UNSIGNED_BYTE is four bytes per pixel, one int's worth, so a 64x48 pbuffer
        // needs 3072 ints.
        IntBuffer pixels = IntBuffer.allocate(mWidth * mHeight);
        GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixels);
        // GL rows start at the bottom.
        Matrix flip = new Matrix();
        flip.preScale(1, -1);
        // A y scale of -1 moves GL's bottom row to the top of a new bitmap of the same size.
        return Bitmap.createBitmap(bitmap, 0, 0, mWidth, mHeight, flip, false);
    }

    public void destroy() {
        // The context is released from this thread before it and the surface are destroyed.
        EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(mDisplay, mSurface);
        EGL14.eglDestroyContext(mDisplay, mContext);
    }
}
