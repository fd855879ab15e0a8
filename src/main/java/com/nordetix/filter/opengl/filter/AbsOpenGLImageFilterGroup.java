/*
 * Presents a FilterGroup through the RenderFilterGroupInf interface. Subclasses supply the group
 * through createFilterGroup and must call initialise before any other method, since every
 * forwarding method dereferences mFilterGroup. Drawing, sizing, intensity, orientation, mirroring,
 * texture mappings and lifecycle calls pass straight to the group. The two border setters do
 * nothing, so borders set through this class never reach the group.
 */
package com.nordetix.filter.opengl.filter;

import android.annotation.SuppressLint;

import com.nordetix.filter.opengl.bean.TextureMapping;

import java.nio.FloatBuffer;
import java.util.Collection;
import java.util.List;

@SuppressLint("WrongCall")
public abstract class AbsOpenGLImageFilterGroup implements RenderFilterGroupInf {
    private FilterGroup mFilterGroup;

    /**
     * Each call builds a new group from the factory and replaces the reference to the earlier one.
     */
    protected final void initialise() {
        mFilterGroup = createFilterGroup();
    }

    protected abstract FilterGroup createFilterGroup();

    @Override
    public void destroy() {
        mFilterGroup.destroy();
    }

    @Override
    public void init() {
        mFilterGroup.init();
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // The group decides how the quad and texture buffers pass through its own filters.
        mFilterGroup.onDraw(textureId, cubeBuffer, textureBuffer);
    }

    @Override
    public void onDraw(int textureId) {
        mFilterGroup.onDraw(textureId);
    }

    @Override
    public void onViewChange(int width, int height) {
        mFilterGroup.onViewChange(width, height);
    }

    @Override
    public void onInited() {
        mFilterGroup.onInited();
    }

    @Override
    public void setSpecIntensity(float intensity) {
        mFilterGroup.setSpecIntensity(intensity);
    }

    @Override
    public void setTextureAngle(int angle) {
        mFilterGroup.setTextureAngle(angle);
    }


    @Override
    public void onTextureSizeChange(int width, int height) {
        mFilterGroup.onTextureSizeChange(width, height);
    }

    @Override
    public void setSourceTexture(int textureId) {
        mFilterGroup.setSourceTexture(textureId);
    }

    @Override
    public int getSourceTexture() {
        return mFilterGroup.getSourceTexture();
    }

    @Override
    public void addVertextAndTextureCoordinate(TextureMapping mapping) {
        mFilterGroup.addVertextAndTextureCoordinate(mapping);
    }

    /**
     * The index selects which filter in the group receives the intensity.
     */
    @Override
    public void setSpecIntensity(int index, float intensity) {
        mFilterGroup.setSpecIntensity(index, intensity);
    }

    @Override
    public int getFilterCount() {
        return mFilterGroup.getFilterCount();
    }

    @Override
    public List<RenderFilterInf> getFilters() {
        return mFilterGroup.getFilters();
    }

    @Override
    public boolean isInited() {
        return mFilterGroup.isInited();
    }

    @Override
    public void setDeviceOrientation(int ori) {
        mFilterGroup.setDeviceOrientation(ori);
    }

    @Override
    public void setMirrorVertical(boolean isMirror) {
        mFilterGroup.setMirrorVertical(isMirror);
    }

    @Override
    public void addVertextAndTextureCoordinate(Collection<TextureMapping> mappings) {
        mFilterGroup.addVertextAndTextureCoordinate(mappings);
    }

    /**
     * Deliberately not forwarded, so the group keeps whatever border state it already has.
     */
    @Override
    public void setBoarder(float[] boarder) {

    }

    @Override
    public void setBoarderEnable(boolean isEnable) {

    }
}
