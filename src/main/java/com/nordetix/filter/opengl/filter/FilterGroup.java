/*
 * Chains filters so that each one reads the previous filter's output. onViewChange allocates one
 * offscreen framebuffer for each filter except the last, and it must run before onDraw, because
 * draw indexes those arrays. draw renders filter i into framebuffer i, passes that framebuffer's
 * texture on, restores the caller's framebuffer and viewport, and lets the last filter draw there.
 * init, destroy, sizes, angles and intensity go to every member. Mappings and border calls go only
 * to the last filter, the one that draws onto the target.
 */
package com.nordetix.filter.opengl.filter;

import android.annotation.SuppressLint;
import android.opengl.GLES20;

import com.nordetix.filter.opengl.bean.TextureMapping;
import com.nordetix.filter.opengl.utils.OpenGLUtils;
import com.nordetix.filter.opengl.utils.TextureRotationUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Collection;
import java.util.List;

/**
 * Draws its filters in order. Each but the last draws into an offscreen framebuffer whose texture
 * the next one reads; the last draws onto the target that was bound.
 */
@SuppressLint("WrongCall")
public class FilterGroup implements RenderFilterGroupInf {
    /**
     * The full quad upside down, so a framebuffer keeps its top row at t = 0 as an uploaded
     * bitmap does, and the picture stays upright whatever the count.
     */
    private static final float[] FLIPPED_CUBE = {-1f, 1f, 1f, 1f, -1f, -1f, 1f, -1f};

    /**
     * The list must hold at least one filter. If it is empty, onViewChange asks for an array of
     * size -1, and draw and last() both use index -1; all of these throw.
     */
    private final List<RenderFilterInf> mFilters;
    /**
     * Direct, native-order buffers built once and reused by every offscreen pass.
     */
    private final FloatBuffer mFlippedCubeBuffer = toBuffer(FLIPPED_CUBE);
    private final FloatBuffer mTextureBuffer = toBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);
    /**
     * These stay empty until onViewChange, so deleteFrameBuffers does nothing before then. Index i
     * pairs a framebuffer with its color texture.
     */
    private int[] mFrameBuffers = new int[0];
    private int[] mFrameTextures = new int[0];
    private int mWidth;
    private int mHeight;
    private int mSourceTexture = OpenGLUtils.NO_TEXTURE;
    private boolean mIsInited;

    public FilterGroup(List<RenderFilterInf> filters) {
        mFilters = filters;
    }

    private static FloatBuffer toBuffer(float[] values) {
        // Four bytes per float. GLES20's attribute pointers read from direct buffers in native
        // byte order.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // The position goes back to 0 after put, so GL reads from the first value.
        buffer.put(values).position(0);
        return buffer;
    }

    private RenderFilterInf last() {
        return mFilters.get(mFilters.size() - 1);
    }

    @Override
    public void init() {
        for (RenderFilterInf filter : mFilters) {
            filter.init();
        }
        // The onInited hook runs once every member has been initialised, before isInited reports
        // true.
        onInited();
        mIsInited = true;
    }

    @Override
    public void onInited() {
    }

    @Override
    public boolean isInited() {
        return mIsInited;
    }

    @Override
    public void destroy() {
        for (RenderFilterInf filter : mFilters) {
            filter.destroy();
        }
        deleteFrameBuffers();
    }

    private void deleteFrameBuffers() {
        for (int i = 0; i < mFrameBuffers.length; i++) {
            OpenGLUtils.deleteFrameBuffer(mFrameBuffers[i], mFrameTextures[i]);
        }
        mFrameBuffers = new int[0];
        mFrameTextures = new int[0];
    }

    @Override
    public void onViewChange(int width, int height) {
        mWidth = width;
        mHeight = height;
        for (RenderFilterInf filter : mFilters) {
            filter.onViewChange(width, height);
        }
        // The old framebuffers are freed before the new ones are made, so a resize does not leave
        // them behind. Each one is the full view size: for example, three filters at 1080x1920
        // give two framebuffers of 1080x1920.
        deleteFrameBuffers();
        mFrameBuffers = new int[mFilters.size() - 1];
        mFrameTextures = new int[mFrameBuffers.length];
        for (int i = 0; i < mFrameBuffers.length; i++) {
            // Element 0 is the framebuffer and element 1 is its texture.
            int[] buffer = OpenGLUtils.loadFrameBuffer(width, height);
            mFrameBuffers[i] = buffer[0];
            mFrameTextures[i] = buffer[1];
        }
    }

    @Override
    public void onDraw(int texture) {
        draw(texture, null, null);
    }

    @Override
    public void onDraw(int texture, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        draw(texture, cubeBuffer, textureBuffer);
    }

    /**
     * Without a cube buffer the last filter draws with its own buffers and mappings.
     */
    private void draw(int texture, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        int[] target = new int[1];
        int[] viewport = new int[4];
        // The caller's bound framebuffer and viewport are saved so the last filter can draw where
        // the caller aimed, even if that is only part of the target.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, target, 0);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        int last = mFilters.size() - 1;
        // With a single filter there is no offscreen pass, and the caller's viewport is left
        // untouched.
        if (last > 0) {
            GLES20.glViewport(0, 0, mWidth, mHeight);
        }
        for (int i = 0; i < last; i++) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffers[i]);
            // Clearing keeps the previous frame from showing where the filter draws nothing.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // Only the first pass reads the source, so only it gets the caller's texture
            // coordinates. Later passes read framebuffer textures and use the unrotated
            // coordinates.
            mFilters.get(i).onDraw(texture, mFlippedCubeBuffer, i == 0 && textureBuffer != null ? textureBuffer : mTextureBuffer);
            // For example, with filters A, B and C: A draws the source into framebuffer 0, B reads
            // texture 0 into framebuffer 1, and C reads texture 1 onto the caller's target.
            texture = mFrameTextures[i];
        }
        if (last > 0) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target[0]);
            GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        }
        // With one filter (last == 0), it reads the source itself and so keeps the caller's
        // texture coordinates; otherwise it reads a framebuffer texture.
        if (cubeBuffer == null) {
            mFilters.get(last).onDraw(texture);
        } else {
            mFilters.get(last).onDraw(texture, cubeBuffer, last == 0 ? textureBuffer : mTextureBuffer);
        }
    }

    @Override
    public void setSourceTexture(int texture) {
        // The texture is kept so that getSourceTexture can return it, and each member is also
        // told.
        mSourceTexture = texture;
        for (RenderFilterInf filter : mFilters) {
            filter.setSourceTexture(texture);
        }
    }

    @Override
    public int getSourceTexture() {
        return mSourceTexture;
    }

    @Override
    public void setSpecIntensity(float intensity) {
        for (RenderFilterInf filter : mFilters) {
            filter.setSpecIntensity(intensity);
        }
    }

    /**
     * The index is not checked, so one out of range throws from List.get.
     */
    @Override
    public void setSpecIntensity(int index, float intensity) {
        mFilters.get(index).setSpecIntensity(intensity);
    }

    @Override
    public int getFilterCount() {
        return mFilters.size();
    }

    @Override
    public List<RenderFilterInf> getFilters() {
        return mFilters;
    }

    @Override
    public void onTextureSizeChange(int width, int height) {
        for (RenderFilterInf filter : mFilters) {
            filter.onTextureSizeChange(width, height);
        }
    }

    @Override
    public void setTextureAngle(int angle) {
        for (RenderFilterInf filter : mFilters) {
            filter.setTextureAngle(angle);
        }
    }

    @Override
    public void setDeviceOrientation(int degree) {
        for (RenderFilterInf filter : mFilters) {
            filter.setDeviceOrientation(degree);
        }
    }

    @Override
    public void setMirrorVertical(boolean isVertical) {
        for (RenderFilterInf filter : mFilters) {
            filter.setMirrorVertical(isVertical);
        }
    }

    /**
     * The offscreen passes always draw the full flipped quad, so mappings apply only where the
     * last filter draws onto the target.
     */
    @Override
    public void addVertextAndTextureCoordinate(TextureMapping mapping) {
        last().addVertextAndTextureCoordinate(mapping);
    }

    @Override
    public void addVertextAndTextureCoordinate(Collection<TextureMapping> mappings) {
        last().addVertextAndTextureCoordinate(mappings);
    }

    @Override
    public void setBoarder(float[] boarder) {
        last().setBoarder(boarder);
    }

    @Override
    public void setBoarderEnable(boolean isEnable) {
        last().setBoarderEnable(isEnable);
    }
}
