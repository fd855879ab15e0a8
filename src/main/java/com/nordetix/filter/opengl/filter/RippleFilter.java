/*
 * Warps the input image with a radial ripple computed per pixel in the fragment shader from
 * gl_FragCoord, a time value and the texture size. onTextureSizeChange stores the size, onInited
 * looks up the two uniform locations, and onPreDrawArray uploads both before each draw. Neither
 * onInited nor onPreDrawArray calls its superclass.
 */
package com.nordetix.filter.opengl.filter;

import android.opengl.GLES20;

public class RippleFilter extends AbsOpenGLImageFilter {
    /**
     * cPos maps the pixel to -1..1 around the centre. The sample point is pushed along that
     * direction by 0.03 times cos(length*12 - time*4), so the offset never exceeds 0.03 of the
     * texture.
     */
    private static final String FRAGMENT_SHADER="precision lowp float;\n" +
            "uniform float time;\n" +
            "uniform vec2 resolution;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "\n"+
            "void main(void) {\n"+
            "\tvec2 cPos = -1.0 + 2.0 * gl_FragCoord.xy / resolution.xy;\n"+
            "\tfloat cLength = length(cPos);\n"+
            "\n"+
            "vec2 uv = gl_FragCoord.xy/resolution.xy+(cPos/cLength)*cos(cLength*12.0-time*4.0)*0.03;\n"+
            "vec3 col = texture2D(inputImageTexture,uv).xyz;\n"+
            "gl_FragColor = vec4(col,1.0);\n"+
            "}\n";
    private int muTimeHandle;
    private int muResolutionHandle;
    private int mTextureWidth;
    private int mTextureHeight;

    public RippleFilter() {
        super("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform mat4 uMVPMatrix;\n" +
                "uniform mat4 uSTMatrix;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = uMVPMatrix* position;\n" +
                "    textureCoordinate =(uSTMatrix*inputTextureCoordinate).xy;\n" +
                "}", FRAGMENT_SHADER);
    }

    /**
     * Left empty, so rotation requests have no effect.
     */
    @Override
    public void setTextureAngle(int textureAngle) {

    }

    @Override
    public void onTextureSizeChange(int widht, int height) {
        super.onTextureSizeChange(widht, height);
        mTextureWidth=widht;
        mTextureHeight=height;
    }

    @Override
    public void onPreDrawArray() {
        // Time is always 20, so every frame gets the same ripple phase. Resolution stays 0,0 until
        // onTextureSizeChange has run.
        GLES20.glUniform1f(muTimeHandle,20);
        GLES20.glUniform2f(muResolutionHandle,mTextureWidth,mTextureHeight);
    }

    @Override
    public void onInited() {
        muTimeHandle = GLES20.glGetUniformLocation(getProgram(), "time");
        muResolutionHandle=GLES20.glGetUniformLocation(getProgram(),"resolution");
    }
}
