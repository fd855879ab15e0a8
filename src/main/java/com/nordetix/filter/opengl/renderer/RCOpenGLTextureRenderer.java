/*
 * Renderer contract whose picture is handed in as a Bitmap.
 */
package com.nordetix.filter.opengl.renderer;

import android.graphics.Bitmap;

public interface RCOpenGLTextureRenderer extends RCOpenGLRenderer {

    void setBitmap(Bitmap bitmap);
}
