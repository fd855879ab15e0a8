/*
 * Adjusts an image in one shader pass. Both shaders come from raw resources through
 * OpenGLUtils.loadShader, which is also given the options. The setters only store values;
 * onPreDrawArray sends all seven of them, plus the texel size, as uniforms before each draw, so a
 * change shows on the next draw.
 */
package com.nordetix.filter.opengl.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.nordetix.filter.opengl.FilterOptions;
import com.nordetix.filter.opengl.R;
import com.nordetix.filter.opengl.utils.OpenGLUtils;

import java.io.IOException;

/**
 * Brightness, contrast, saturation and temperature (1.0 leaves each unchanged), sharpen, blur
 * and vignette (0 leaves each off).
 */
public class ImageAdjustFilter extends SimpleFilter {
    private float mBrightness = 1.0f;
    private float mContrast = 1.0f;
    private float mSaturation = 1.0f;
    private float mTemperature = 1.0f;
    private float mSharpen;
    private float mBlur;
    private float mVignette;
    private final float[] mTexelSize = new float[2];

    public ImageAdjustFilter(Context context, FilterOptions options) throws IOException {
        super(OpenGLUtils.loadShader(context, context.getResources().openRawResource(R.raw.com_nordetix_filter_vertex_shader), options),
                OpenGLUtils.loadShader(context, context.getResources().openRawResource(R.raw.com_nordetix_filter_fragment_shader_image_adjust), options));
    }

    public void setBrightness(float brightness) {
        mBrightness = brightness;
    }

    public void setContrast(float contrast) {
        mContrast = contrast;
    }

    public void setSaturation(float saturation) {
        mSaturation = saturation;
    }

    public void setTemperature(float temperature) {
        mTemperature = temperature;
    }

    public void setSharpen(float sharpen) {
        mSharpen = sharpen;
    }

    public void setBlur(float blur) {
        mBlur = blur;
    }

    public void setVignette(float vignette) {
        mVignette = vignette;
    }

    @Override
    public void onTextureSizeChange(int width, int height) {
        super.onTextureSizeChange(width, height);
        // One texel in texture coordinates: a width of 1080 gives about 0.000926. Until the first
        // size change both values are 0.
        mTexelSize[0] = 1.0f / width;
        mTexelSize[1] = 1.0f / height;
    }

    @Override
    public void onPreDrawArray() {
        setUniform("brightness", mBrightness);
        setUniform("contrast", mContrast);
        setUniform("saturation", mSaturation);
        setUniform("temperature", mTemperature);
        setUniform("sharpen", mSharpen);
        setUniform("blur", mBlur);
        setUniform("vignette", mVignette);
        // texelSize is a vec2, so it is set through its location instead of through setUniform.
        GLES20.glUniform2fv(GLES20.glGetUniformLocation(getProgram(), "texelSize"), 1, mTexelSize, 0);
    }

    /**
     * The first four adjustments alone.
     */
    public static class AdjustFilter extends ImageAdjustFilter {

        /**
         * Adds no code of its own, so it loads the same shaders and sends the same uniforms as its
         * parent.
         */
        public AdjustFilter(Context context, FilterOptions options) throws IOException {
            super(context, options);
        }
    }
}
