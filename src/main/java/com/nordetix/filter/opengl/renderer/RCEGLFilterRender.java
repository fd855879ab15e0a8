package com.nordetix.filter.opengl.renderer;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.nordetix.filter.opengl.filter.RenderFilterInf;

/**
 * Draws source, cropped and turned, through a filter into an offscreen PixelBuffer.
 */
public class RCEGLFilterRender extends RCFilterImageRender {
    private final int mDeviceOrientation;

    public RCEGLFilterRender(Bitmap source, int rotation, int deviceOrientation, RectF crop) {
        mDeviceOrientation = deviceOrientation;
        setRotation(rotation);
        setCropRect(crop);
        setBitmap(source);
    }

    @Override
    public void setFilter(RenderFilterInf filter) {
        filter.setDeviceOrientation(mDeviceOrientation);
        super.setFilter(filter);
    }

    /**
     * PixelBuffer draws its one frame before this, and no frame follows, so the clean-up runs now,
     * on the calling thread, which holds the pbuffer's context.
     */
    @Override
    public void destroy() {
        super.destroy();
        runTasksAfterDraw();
    }
}
