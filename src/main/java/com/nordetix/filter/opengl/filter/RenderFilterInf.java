/*
 * In FilterGroup's use, init runs before onInited and isInited, onViewChange runs before onDraw,
 * and destroy comes last. The two-argument onDraw is given the quad and texture coordinates to
 * draw with, while the one-argument form uses the filter's own.
 */
package com.nordetix.filter.opengl.filter;

import com.nordetix.filter.opengl.bean.TextureMapping;

import java.nio.FloatBuffer;
import java.util.Collection;

/**
 * A filter that a renderer draws on the GL thread.
 */
public interface RenderFilterInf {

    void init();

    void onInited();

    boolean isInited();

    void destroy();

    void onDraw(int texture);

    void onDraw(int texture, FloatBuffer cubeBuffer, FloatBuffer textureBuffer);

    void setSourceTexture(int texture);

    int getSourceTexture();

    void setSpecIntensity(float intensity);

    void onViewChange(int width, int height);

    void onTextureSizeChange(int width, int height);

    void setTextureAngle(int angle);

    void setDeviceOrientation(int degree);

    void setMirrorVertical(boolean isVertical);

    void addVertextAndTextureCoordinate(TextureMapping mapping);

    void addVertextAndTextureCoordinate(Collection<TextureMapping> mappings);

    void setBoarder(float[] boarder);

    void setBoarderEnable(boolean isEnable);
}
