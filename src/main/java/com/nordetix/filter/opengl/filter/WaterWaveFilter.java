/*
 * Bends the image by shifting each vertex's texture x coordinate in the vertex shader, then
 * samples the input unchanged in the fragment shader. Positions pass through with no matrix
 * applied. The shift is computed per vertex, so between vertices it is interpolated linearly.
 * onInited looks up three uniform locations, and onPreDrawArray sets them to constants.
 */
package com.nordetix.filter.opengl.filter;

import android.opengl.GLES20;

public class WaterWaveFilter extends AbsOpenGLImageFilter {
    /**
     * The x shift is sin((y+0.1)*-0.2)*y. At y=0 it is 0; at y=1 it is sin(-0.22), about -0.218,
     * so the top edge samples further left.
     */
    private static final String WAVE_VERTEX="attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "uniform float waveTime;\n" +
            "uniform float waveWidth;\n" +
            "uniform float waveHeight;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main()\n" +
            "{\n" +
            "\tfloat freq=-0.5;\n" +
            "\tfloat amp=-0.2;\n" +
            "\tfloat time=0.1;\n" +
            "\tvec4 textureTransform=vec4(inputTextureCoordinate);\n" +
            "\t\ttextureTransform.x=inputTextureCoordinate.x+sin((inputTextureCoordinate.y+time)*amp)* inputTextureCoordinate.y;\n" +
            "\tgl_Position = position;\n" +
            "\ttextureCoordinate=textureTransform.xy;\n" +
            "}\n";
    private static final String WAVE_FRAGMENT="varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main()\n" +
            "{\n" +
            "\tgl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";
    private int muWaveTimeHandle;
    private int muWaveHeightHandle;
    private int muWaveWidthHandle;


    public WaterWaveFilter() {
        super(WAVE_VERTEX, WAVE_FRAGMENT);
    }

    /**
     * Left empty, so rotation requests have no effect.
     */
    @Override
    public void setTextureAngle(int textureAngle) {

    }

    @Override
    public void onPreDrawArray() {
        // Constant on every draw: time 0.5, height 1 and width 0.6.
        GLES20.glUniform1f(muWaveTimeHandle,0.5f);
        GLES20.glUniform1f(muWaveHeightHandle,1f);
        GLES20.glUniform1f(muWaveWidthHandle,0.6f);
    }

    @Override
    public void onInited() {
        // Read from the linked program, so this must run before onPreDrawArray for the handles to
        // be valid.
        muWaveHeightHandle= GLES20.glGetUniformLocation(getProgram(), "waveHeight");
        muWaveWidthHandle=GLES20.glGetUniformLocation(getProgram(), "waveWidth");
        muWaveTimeHandle=GLES20.glGetUniformLocation(getProgram(), "waveTime");
    }

}
