package com.nordetix.filter.opengl.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.nordetix.filter.opengl.utils.OpenGLUtils;

/**
 * Draws a configured filter: named float uniforms, named textures, the uniform intensity and the
 * uniform lomo (1.0 on, 0.0 off).
 */
public class FreedomFilter extends SimpleFilter {
    /**
     * Unit 0 holds the image and BlendFilter uses unit 2, so the textures start at unit 3.
     */
    private static final int FIRST_TEXTURE_UNIT = 3;

    private String[] mSpecialNames;
    private float[] mSpecialValues;
    private String[] mTextureNames;
    private int[] mTextures;
    private float mIntensity = 1.0f;
    private boolean mIsLomoOpened;

    public FreedomFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    @Override
    public void onPreDrawArray() {
        if (mSpecialNames != null) {
            for (int i = 0; i < mSpecialNames.length; i++) {
                setUniform(mSpecialNames[i], mSpecialValues[i]);
            }
        }
        if (mTextures != null) {
            for (int i = 0; i < mTextures.length; i++) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + FIRST_TEXTURE_UNIT + i);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[i]);
                GLES20.glUniform1i(GLES20.glGetUniformLocation(getProgram(), mTextureNames[i]), FIRST_TEXTURE_UNIT + i);
            }
        }
        setUniform("intensity", mIntensity);
        setUniform("lomo", mIsLomoOpened ? 1.0f : 0.0f);
    }

    /**
     * Each float uniform names[i] is set to values[i] at every draw.
     */
    public void setSpecialArguments(String[] names, float[] values) {
        mSpecialNames = names;
        mSpecialValues = values;
    }

    /**
     * The bitmaps are uploaded on the GL thread and bound to the samplers of those names,
     * replacing the textures of an earlier call.
     */
    public void setTexture(final String[] names, final Bitmap[] bitmaps) {
        addTaskRunOnDraw(new Runnable() {
            @Override
            public void run() {
                deleteTextures();
                int[] textures = new int[bitmaps.length];
                for (int i = 0; i < bitmaps.length; i++) {
                    textures[i] = OpenGLUtils.loadTexture(bitmaps[i], OpenGLUtils.NO_TEXTURE);
                }
                mTextureNames = names;
                mTextures = textures;
            }
        });
    }

    private void deleteTextures() {
        if (mTextures != null) {
            OpenGLUtils.deleteTexture(mTextures);
            mTextures = null;
        }
    }

    @Override
    public void setSpecIntensity(float intensity) {
        super.setSpecIntensity(intensity);
        mIntensity = intensity;
    }

    @Override
    public void setLomo(boolean isOpen) {
        mIsLomoOpened = isOpen;
    }

    @Override
    public void destroy() {
        super.destroy();
        deleteTextures();
    }
}
