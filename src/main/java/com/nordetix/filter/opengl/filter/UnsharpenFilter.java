/*
 * Builds a two-pass group: GaussianBlurFilter, then the inner UnSharpen pass. UnSharpen reads its
 * input texture and also binds the group's source texture to unit 1. It mixes the two with a
 * weight set by setSpecIntensity and uploaded on each draw. Weight 1 yields the unit-1 source
 * alone and 0 yields the other input alone.
 */
package com.nordetix.filter.opengl.filter;

import android.opengl.GLES20;

import com.nordetix.filter.opengl.utils.TextureRotationUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UnsharpenFilter extends AbsOpenGLImageFilterGroup {

    public UnsharpenFilter() {
        initialise();
    }

    @Override
    protected FilterGroup createFilterGroup() {
        // A blur, then UnSharpen, which mixes the blurred image with the source.
        List<RenderFilterInf> filters=new ArrayList<>();
        filters.add(new GaussianBlurFilter());
        filters.add(new UnSharpen());
        return new FilterGroup(filters);

    }

    /**
     * The weight mProgress starts at 0, so until setSpecIntensity is called the output is entirely
     * the inputImageTexture sample.
     */
    class UnSharpen extends AbsOpenGLImageFilter{
        /**
         * The position is multiplied as a row vector (position*uMVPMatrix), which in GLSL applies
         * the transpose of the matrix. textureCoordinate2 comes from the extra attribute fed by
         * the unrotated buffer.
         */
        private static final String VERTEX_SHADER="attribute vec4 position;"+
                " attribute vec4 inputTextureCoordinate;"+
                " attribute vec4 inputTextureCoordinate2;"+
                " varying vec2 textureCoordinate;"+
                " varying vec2 textureCoordinate2;"+
                " uniform mat4 uMVPMatrix;"+
                " void main() {"+
                " \t\tgl_Position = position*uMVPMatrix;"+
                " \t\ttextureCoordinate = inputTextureCoordinate.xy;"+
                " \t\ttextureCoordinate2 = inputTextureCoordinate2.xy;"+
                " }";
        /**
         * The unit-1 source is sampled at textureCoordinate and inputImageTexture at
         * textureCoordinate2. RGB is source*intensity + other*(1-intensity), and alpha comes from
         * the source. With intensity 0.25, source 0.8 and other 0.4, the result is 0.2 + 0.3 =
         * 0.5.
         */
        private static final String FRAGMENT_SHADER="varying highp vec2 textureCoordinate;" +
                "varying highp vec2 textureCoordinate2;" +
                "uniform sampler2D inputImageTexture;" +
                "uniform sampler2D inputImageTexture2;" +
                " uniform highp float intensity;" +
                "void main()" +
                "{" +
                "\t\tlowp vec4 sharpImageColor = texture2D(inputImageTexture2, textureCoordinate);" +
                "\t\tlowp vec3 blurredImageColor = texture2D(inputImageTexture, textureCoordinate2).rgb;" +
                " \t\tgl_FragColor = vec4(sharpImageColor.rgb * intensity + blurredImageColor * (1.0 - intensity), sharpImageColor.a);" +
                "}";
        private final float[] IMAGE =Arrays.copyOf(TextureRotationUtil.TEXTURE_NO_ROTATION, TextureRotationUtil.TEXTURE_NO_ROTATION.length);
        private int maInputTextureCoordinate2Handle;
        private int muIntensityHandle;
        private int muInputTexture2Handle;
        private FloatBuffer mTextureCoordinateBuffer;
        private float mProgress;

        public UnSharpen() {
            super(VERTEX_SHADER, FRAGMENT_SHADER);
            initTextCoordinateBuffer();
        }

        private void initTextCoordinateBuffer() {
            mTextureCoordinateBuffer=ByteBuffer.allocateDirect(IMAGE.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            mTextureCoordinateBuffer.put(IMAGE).position(0);
        }

        @Override
        public void setTextureAngle(int textureAngle) {

        }

        @Override
        public void onPreDrawArray() {
            // The second coordinate attribute reads tightly packed pairs from the unrotated copy
            // of TEXTURE_NO_ROTATION.
            GLES20.glVertexAttribPointer(maInputTextureCoordinate2Handle,2,GLES20.GL_FLOAT,false,0,mTextureCoordinateBuffer);
            GLES20.glEnableVertexAttribArray(maInputTextureCoordinate2Handle);
            GLES20.glUniform1f(muIntensityHandle,mProgress);
            // The group's source texture goes on texture unit 1, and the inputImageTexture2
            // sampler is set to that unit.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,getSourceTexture());
            GLES20.glUniform1i(muInputTexture2Handle,1);
        }

        @Override
        public void setSpecIntensity(float progress) {
            super.setSpecIntensity(progress);
            // Stored only; the value reaches the shader at the next onPreDrawArray.
            mProgress = progress;
        }

        @Override
        public void onInited() {
            // Handles are read from the linked program, so this must run before the first
            // onPreDrawArray.
            maInputTextureCoordinate2Handle= GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate2");
            muIntensityHandle=GLES20.glGetUniformLocation(getProgram(), "intensity");
            muInputTexture2Handle=GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
        }
    }
}
