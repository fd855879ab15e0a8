/*
 * Runs two SimpleFilter passes built from the given shader paths as one group. The first pass
 * samples with a horizontal texel step and the second with a vertical one. Each step is
 * ratio/size: both ratio getters return 1 here and can be overridden, and the size comes from
 * onTextureSizeChange. initTexelOffsets queues one task per pass that sets texelWidthOffset and
 * texelHeightOffset in that pass's program at its next draw. Tasks are queued from onInited, on
 * each size change and before every draw.
 */
package com.nordetix.filter.opengl.filter;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public class TextureSamplingFilter extends AbsOpenGLImageFilterGroup {
    private FilterGroup mGroup;
    /**
     * Order matters: index 0 gets the horizontal step and index 1 the vertical one. Both must be
     * AbsOpenGLImageFilter instances for the casts in initTexelOffsets to succeed.
     */
    private List<RenderFilterInf> mFilters=new ArrayList<>();
    private float mTextureWidth;
    private float mTextureHeight;
    public TextureSamplingFilter(final String vertexOnePath, final String fragmentOnePath, final String vertexTwoPath, final String fragmentTwoPath) {
        mFilters.add(new SimpleFilter(vertexOnePath,fragmentOnePath));
        mFilters.add(new SimpleFilter(vertexTwoPath,fragmentTwoPath));
        // Built before initialise() runs; createFilterGroup and getFilterGroup both hand back this
        // same instance instead of building a new one.
        mGroup=new FilterGroup(mFilters);
        initialise();
    }

    protected FilterGroup getFilterGroup() {
        return mGroup;
    }

    @Override
    public void onInited() {
        super.onInited();
        initTexelOffsets();
    }

    protected void initTexelOffsets(){
        // The ratio is captured now, but the texture width is read only when the task runs, so the
        // latest size is used. A width of 720 with ratio 1 gives a step of 1/720, about 0.00139.
        final float ratio = getHorizontalTexelOffsetRatio();
        final AbsOpenGLImageFilter filter= (AbsOpenGLImageFilter) mFilters.get(0);
        filter.addTaskRunOnDraw(new Runnable() {
            @Override
            public void run() {
                // Locations are looked up each time the task runs, so no handles are kept between
                // frames.
                int texelWidthOffsetLocation=GLES20.glGetUniformLocation(filter.getProgram(),"texelWidthOffset");
                int texelHeightOffsetLocation=GLES20.glGetUniformLocation(filter.getProgram(),"texelHeightOffset");
                GLES20.glUniform1f(texelWidthOffsetLocation, ratio / mTextureWidth);
                GLES20.glUniform1f(texelHeightOffsetLocation,0.0f);
            }
        });

        // The second pass gets the mirror setup: no horizontal step, and a vertical step of ratio2
        // over the texture height.
        final float ratio2 = getVerticalTexelOffsetRatio();
        final AbsOpenGLImageFilter filter2= (AbsOpenGLImageFilter) mFilters.get(1);
        filter2.addTaskRunOnDraw(new Runnable() {
            @Override
            public void run() {
                int texelWidthOffsetLocation=GLES20.glGetUniformLocation(filter2.getProgram(),"texelWidthOffset");
                int texelHeightOffsetLocation=GLES20.glGetUniformLocation(filter2.getProgram(),"texelHeightOffset");
                GLES20.glUniform1f(texelWidthOffsetLocation,0.0f);
                GLES20.glUniform1f(texelHeightOffsetLocation,ratio2/mTextureHeight);
            }
        });

    }

    public float getVerticalTexelOffsetRatio(){
        return 1;
    }

    public float getHorizontalTexelOffsetRatio() {
        return 1;
    }

    @Override
    public void onTextureSizeChange(int widht, int height) {
        // The group gets the new size first; the stored size is then updated and fresh offset
        // tasks are queued.
        mGroup.onTextureSizeChange(widht, height);
        mTextureHeight=height;
        mTextureWidth=widht;
        initTexelOffsets();
    }

    @Override
    public void onDraw(int glTextureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // Queues a new pair of offset tasks every frame, before the group draws.
        initTexelOffsets();
        super.onDraw(glTextureId, cubeBuffer, textureBuffer);
    }

    /**
     * Both intensity setters are empty, so intensity changes have no effect on this filter.
     */
    @Override
    public void setSpecIntensity(float progress) {

    }

    @Override
    public void setSpecIntensity(int index, float progress) {

    }

    @Override
    protected FilterGroup createFilterGroup() {
        return mGroup;
    }
}
