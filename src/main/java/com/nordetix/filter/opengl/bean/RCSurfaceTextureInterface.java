/*
 * Holds one GL texture name and the SurfaceTexture built on it, for subclasses that fill that
 * texture. Both getters return 0 and null until setTexture runs; subclasses supply setup, size and
 * start.
 */
package com.nordetix.filter.opengl.bean;

import android.graphics.SurfaceTexture;

public abstract class RCSurfaceTextureInterface {
    private int mTexture;
    private SurfaceTexture mSurfaceTexture;

    public  final int getTexture() {
        return mTexture;
    }

    public abstract void setupSurfaceTextureObject();

    public abstract Size getTextureSize();

    public abstract void start();


    public final SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    /**
     * do this in gl thread
     */
    public final void setTexture(int texture) {
        mTexture = texture;
        mSurfaceTexture = new SurfaceTexture(texture);
    }
}
