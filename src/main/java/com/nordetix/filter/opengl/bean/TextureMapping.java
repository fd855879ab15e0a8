package com.nordetix.filter.opengl.bean;

import java.io.Serializable;

/**
 * Vertices and the texture coordinates drawn at them, both as x,y pairs in triangle-strip order.
 */
public class TextureMapping implements Serializable {
    private static final long serialVersionUID = 1L;

    private final float[] mVertex;
    private final float[] mTextureCoordinate;

    public TextureMapping(float[] vertex, float[] textureCoordinate) {
        mVertex = vertex;
        mTextureCoordinate = textureCoordinate;
    }

    public float[] getVertex() {
        return mVertex;
    }

    public float[] getTextureCoordinate() {
        return mTextureCoordinate;
    }
}
