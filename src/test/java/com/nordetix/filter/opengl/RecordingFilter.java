/*
 * Records what a renderer hands to a SimpleFilter so tests can check it afterwards. Each onDraw
 * appends its texture id and vertex buffer and then draws as usual, and the size, orientation and
 * intensity callbacks only store their arguments. destroy sets a flag before the normal teardown.
 * The static field helper lets tests read private state of any object.
 */
package com.nordetix.filter.opengl;

import com.nordetix.filter.opengl.filter.AbsOpenGLImageFilter;
import com.nordetix.filter.opengl.filter.SimpleFilter;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A real SimpleFilter that notes what a renderer hands it, since GLES20 draws nothing here.
 */
public class RecordingFilter extends SimpleFilter implements SpecialFilter {
    public final List<Integer> draws = new ArrayList<>();
    public final List<FloatBuffer> cubes = new ArrayList<>();
    public int viewWidth, viewHeight, textureWidth, textureHeight, deviceOrientation;
    /**
     * Starts at -1 so a test can tell whether setSpecIntensity was ever reached.
     */
    public float intensity = -1;
    public boolean destroyed;

    public RecordingFilter() {
        super(AbsOpenGLImageFilter.NO_FILTER_VERTEX_SHADER, AbsOpenGLImageFilter.NO_FILTER_FRAGMENT_SHADER);
    }

    @Override
    public RecordingFilter getFilter() {
        return this;
    }

    @Override
    public void onDraw(int texture, FloatBuffer cube, FloatBuffer textureBuffer) {
        draws.add(texture);
        // The list keeps the buffer object itself, so a reader must reset its position before
        // reading its floats back.
        cubes.add(cube);
        super.onDraw(texture, cube, textureBuffer);
    }

    @Override
    public void onViewChange(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    @Override
    public void onTextureSizeChange(int width, int height) {
        textureWidth = width;
        textureHeight = height;
    }

    @Override
    public void setDeviceOrientation(int degree) {
        deviceOrientation = degree;
    }

    @Override
    public void setSpecIntensity(float value) {
        intensity = value;
    }

    @Override
    public void destroy() {
        destroyed = true;
        super.destroy();
    }

    /**
     * A private field of target, looked up along its classes.
     */
    public static Object field(Object target, String name) throws Exception {
        // Climbs from the runtime class up to Object, so a field declared in any superclass is
        // found; a subclass field hides a same-named one above it.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }
}
