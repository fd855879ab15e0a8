/*
 * Blurs by averaging nine equally weighted samples taken along a step vector. The constructor
 * gives TextureSamplingFilter the same vertex and fragment shader for both passes. The shared
 * vertex shader and fragment head are package-visible, and GaussianBlurFilter builds its shader
 * from them with its own weights. Dividing by 9.0 keeps the brightness unchanged.
 */
package com.nordetix.filter.opengl.filter;

/**
 * A box blur in two passes, across then down.
 */
public class BoxBlurFilter extends TextureSamplingFilter {
    /**
     * Each pass steps by (texelWidthOffset, texelHeightOffset), which TextureSamplingFilter sets.
     */
    static final String SAMPLING_VERTEX_SHADER = "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "uniform mat4 uMVPMatrix;\n" +
            "uniform float texelWidthOffset;\n" +
            "uniform float texelHeightOffset;\n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 stepOffset;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = uMVPMatrix * position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "    stepOffset = vec2(texelWidthOffset, texelHeightOffset);\n" +
            "}";
    /**
     * An incomplete shader: it opens the loop over i from -4 to 4 with sum at zero. Each includer
     * must add the sample line, close the loop and main, and write gl_FragColor.
     */
    static final String SAMPLING_FRAGMENT_HEAD = "precision mediump float;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 stepOffset;\n" +
            "void main()\n" +
            "{\n" +
            "    vec4 sum = vec4(0.0);\n" +
            "    for (int i = -4; i <= 4; i++) {\n";
    /**
     * Nine taps of equal weight.
     */
    private static final String FRAGMENT_SHADER = SAMPLING_FRAGMENT_HEAD +
            "        sum += texture2D(inputImageTexture, textureCoordinate + stepOffset * float(i));\n" +
            "    }\n" +
            "    gl_FragColor = sum / 9.0;\n" +
            "}";

    public BoxBlurFilter() {
        super(SAMPLING_VERTEX_SHADER, FRAGMENT_SHADER, SAMPLING_VERTEX_SHADER, FRAGMENT_SHADER);
    }
}
