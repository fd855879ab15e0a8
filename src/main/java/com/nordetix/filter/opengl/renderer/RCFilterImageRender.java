package com.nordetix.filter.opengl.renderer;

import com.nordetix.filter.opengl.filter.RenderFilterInf;

/**
 * Draws a bitmap through one filter at a time.
 */
public class RCFilterImageRender extends RCTextureFilterRender {

    /**
     * Replaces the filter; the old one is destroyed on the GL thread.
     */
    public void setFilter(RenderFilterInf filter) {
        clearFilters();
        addFilter(filter);
    }

    public void setRotation(int rotation) {
        setAngle(rotation);
    }
}
