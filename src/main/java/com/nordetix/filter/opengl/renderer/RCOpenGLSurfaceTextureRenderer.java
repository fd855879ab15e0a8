/*
 * Renderer contract fed from a surface-texture object rather than a bitmap, with a listener for
 * prepared frames; attaching the object may throw IOException.
 */
package com.nordetix.filter.opengl.renderer;

import com.nordetix.filter.opengl.bean.OnFramePreparedListener;
import com.nordetix.filter.opengl.bean.RCSurfaceTextureInterface;

import java.io.IOException;

public interface RCOpenGLSurfaceTextureRenderer extends RCOpenGLRenderer {

    void setSurfaceTextureObject(RCSurfaceTextureInterface surfaceTextureObject) throws IOException;

    void setOnFramePreparedListener(OnFramePreparedListener listener);
}
