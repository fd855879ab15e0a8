// Stand-in for the device's GL thread and display: a Robolectric shadow of GLSurfaceView that runs
// the renderer on the calling thread. Under Robolectric, GLSurfaceView's own GL thread cannot start
// (EGL10 has no native side), so nothing would ever draw without it.
package com.nordetix.filter.opengl.stubs;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Keeps the renderer from setRenderer; surfaceCreated calls onSurfaceCreated, surfaceChanged
 * calls onSurfaceChanged, and requestRender calls onDrawFrame once the surface has a size.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
    private GLSurfaceView.Renderer renderer;
    private int width;
    private int height;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        if (this.renderer != null) {
            throw new IllegalStateException("setRenderer has already been called for this instance.");
        }
        this.renderer = renderer;
    }

    @Implementation
    protected void setEGLContextClientVersion(int version) {
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
    }

    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {
        renderer.onSurfaceCreated(null, null);
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        width = w;
        height = h;
        renderer.onSurfaceChanged(null, w, h);
    }

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Implementation
    protected void requestRender() {
        if (renderer != null && width > 0 && height > 0) {
            renderer.onDrawFrame(null);
        }
    }
}
