package com.nordetix.filter.opengl.filter;

import android.annotation.SuppressLint;
import android.opengl.GLES20;

import com.nordetix.filter.opengl.bean.TextureMapping;

import java.nio.FloatBuffer;
import java.util.Collection;
import java.util.List;

/**
 * Draws up to four filters, each over the whole source, into its own quarter of the target:
 * top-left, top-right, bottom-left, bottom-right (田字排列). Everything else goes to every filter
 * as in a group.
 */
@SuppressLint("WrongCall")
public class FilterGrid extends FilterGroup {
    private static final int CELLS = 4;
    private int mWidth;
    private int mHeight;

    public FilterGrid(List<RenderFilterInf> filters) {
        super(filters.size() > CELLS ? filters.subList(0, CELLS) : filters);
    }

    /**
     * Each filter draws into a quarter, so that is its view; no framebuffers are needed.
     */
    @Override
    public void onViewChange(int width, int height) {
        mWidth = width;
        mHeight = height;
        for (RenderFilterInf filter : getFilters()) {
            filter.onViewChange(width / 2, height / 2);
        }
    }

    @Override
    public void onDraw(int texture) {
        onDraw(texture, null, null);
    }

    /**
     * Without buffers each filter draws with its own.
     */
    @Override
    public void onDraw(int texture, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        int halfWidth = mWidth / 2, halfHeight = mHeight / 2;
        for (int i = 0; i < getFilterCount(); i++) {
            // GL's y grows upwards, so the top row starts above the bottom one, which, like the
            // right column, takes what is left of an odd size.
            GLES20.glViewport(i % 2 * halfWidth, (1 - i / 2) * (mHeight - halfHeight),
                    i % 2 == 0 ? halfWidth : mWidth - halfWidth, i / 2 == 0 ? halfHeight : mHeight - halfHeight);
            if (cubeBuffer == null) {
                getFilters().get(i).onDraw(texture);
            } else {
                getFilters().get(i).onDraw(texture, cubeBuffer, textureBuffer);
            }
        }
        GLES20.glViewport(0, 0, mWidth, mHeight);
    }

    @Override
    public void addVertextAndTextureCoordinate(TextureMapping mapping) {
        for (RenderFilterInf filter : getFilters()) {
            filter.addVertextAndTextureCoordinate(mapping);
        }
    }

    @Override
    public void addVertextAndTextureCoordinate(Collection<TextureMapping> mappings) {
        for (RenderFilterInf filter : getFilters()) {
            filter.addVertextAndTextureCoordinate(mappings);
        }
    }

    @Override
    public void setBoarder(float[] boarder) {
        for (RenderFilterInf filter : getFilters()) {
            filter.setBoarder(boarder);
        }
    }

    @Override
    public void setBoarderEnable(boolean isEnable) {
        for (RenderFilterInf filter : getFilters()) {
            filter.setBoarderEnable(isEnable);
        }
    }
}
