/*
 * Passes both shader sources to the parent and overrides three hooks with empty bodies, so it sets
 * no texture angle, adds no uniforms before drawing and does nothing after init.
 */
package com.nordetix.filter.opengl.filter;

/**
 * Draws its shaders and nothing else.
 */
public class SimpleFilter extends AbsOpenGLImageFilter {

    public SimpleFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    @Override
    public void setTextureAngle(int angle) {
    }

    @Override
    public void onPreDrawArray() {
    }

    @Override
    public void onInited() {
    }
}
