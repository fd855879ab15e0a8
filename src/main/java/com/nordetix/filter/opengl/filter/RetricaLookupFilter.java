/*
 * Wraps a caller-supplied shader pair in FreedomFilter and feeds it two extra texture-coordinate
 * attributes plus a fixed set of uniforms. The constructor fills a direct buffer with an unrotated
 * coordinate set. onInited looks up the extra attribute and uniform locations in the linked
 * program. onPreDrawArray runs the superclass setup, points both extra attributes at that one
 * buffer and writes constant uniform values. onInited must run before onPreDrawArray, because
 * until then every handle is still 0.
 */
package com.nordetix.filter.opengl.filter;

import android.opengl.GLES20;

import com.nordetix.filter.opengl.utils.TextureRotationUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

public class RetricaLookupFilter extends FreedomFilter {

    private int maInputTextureCoordinate2Handle;
    private int maInputTextureCoordinate3Handle;
    private int muIntensityHandle;
    private int muIntensityEditModeHandle;
    private int muFlipHorizontallyHandle;
    private int muFlipVerticallyHandle;
    private int muStyleHandle;
    private int muDebugHandle;

    /**
     * A private copy of the unrotated coordinates, so later writes to the shared
     * TEXTURE_NO_ROTATION array do not change this filter's buffer.
     */
    private final float[] IMAGE=Arrays.copyOf(TextureRotationUtil.TEXTURE_NO_ROTATION, TextureRotationUtil.TEXTURE_NO_ROTATION.length);
    private FloatBuffer mTextureCoordinateBuffer;

    public RetricaLookupFilter(String vertexShaderString, String fragmentShaderString) {
        super(vertexShaderString, fragmentShaderString);
        initTextCoordinateBuffer();
    }

    private void initTextCoordinateBuffer() {
        // Four bytes per float, in direct native-order storage so glVertexAttribPointer can read
        // it from client memory. Position goes back to 0 so GL reads from the first element.
        mTextureCoordinateBuffer=ByteBuffer.allocateDirect(IMAGE.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTextureCoordinateBuffer.put(IMAGE).position(0);
    }

    /**
     * Left empty, so rotation requests have no effect and the extra coordinates stay unrotated.
     */
    @Override
    public void setTextureAngle(int textureAngle) {
    }

    @Override
    public void onInited() {
        super.onInited();
        maInputTextureCoordinate2Handle= GLES20.glGetAttribLocation(getProgram(),"inputTextureCoordinate2");
        maInputTextureCoordinate3Handle = GLES20.glGetAttribLocation(getProgram(),"inputTextureCoordinate3");
        muIntensityEditModeHandle = GLES20.glGetUniformLocation(getProgram(), "intensityEditMode");
        muIntensityHandle=GLES20.glGetUniformLocation(getProgram(),"intensity");
        muFlipHorizontallyHandle = GLES20.glGetUniformLocation(getProgram(), "flipHorizontally");
        muFlipVerticallyHandle = GLES20.glGetUniformLocation(getProgram(), "flipVertically");
        muStyleHandle=GLES20.glGetUniformLocation(getProgram(),"style");
        muDebugHandle=GLES20.glGetUniformLocation(getProgram(),"debug");
    }

    @Override
    public void onPreDrawArray() {
        super.onPreDrawArray();
        // Both attributes read tightly packed pairs (size 2, stride 0) from the same buffer, so
        // the two lookup inputs share one mapping.
        GLES20.glVertexAttribPointer(maInputTextureCoordinate2Handle, 2, GLES20.GL_FLOAT, false,0, mTextureCoordinateBuffer);
        GLES20.glVertexAttribPointer(maInputTextureCoordinate3Handle, 2, GLES20.GL_FLOAT, false, 0, mTextureCoordinateBuffer);
        GLES20.glEnableVertexAttribArray(maInputTextureCoordinate2Handle);
        GLES20.glEnableVertexAttribArray(maInputTextureCoordinate3Handle);
        // Fixed on every draw: intensity 0.9 and style 3, with debug, both flips and intensity
        // edit mode set to 0.
        GLES20.glUniform1f(muIntensityHandle, 0.9f);
        GLES20.glUniform1i(muDebugHandle, 0);
        GLES20.glUniform1i(muFlipHorizontallyHandle, 0);
        GLES20.glUniform1i(muFlipVerticallyHandle, 0);
        GLES20.glUniform1i(muStyleHandle,3);
        GLES20.glUniform1i(muIntensityEditModeHandle, 0);
    }

}
