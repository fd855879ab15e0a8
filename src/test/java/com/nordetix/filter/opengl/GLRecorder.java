/*
 * Shadows GLES20 and GLUtils.texImage2D to capture GL state per draw. Shader sources are stored
 * under negated shader ids and joined on each attach. Uniform locations are indices into one list
 * of "program name" keys. Each glDrawArrays call copies the current program, framebuffer,
 * viewport, unit bindings and that program's uniforms into a Draw. clear empties only the draw and
 * deletion lists, so sources, locations, values, bindings, uploads and framebuffer textures carry
 * over from one draw to the next.
 */
package com.nordetix.filter.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.nordetix.filter.opengl.filter.RenderFilterInf;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Robolectric's GLES20, which hands out ids, with a record of what the filters hand to GL: each
 * draw with its program's sources, float and vector uniforms by name, the texture on each unit,
 * the framebuffer and viewport; the texture of each framebuffer; deleted textures and programs; and, through Uploads, the bitmap
 * uploaded into each texture.
 */
@Implements(GLES20.class)
public class GLRecorder extends ShadowGLES20 {
    /**
     * What one glDrawArrays call saw.
     */
    public static class Draw {
        public String source;
        public int program, framebuffer, mode, count;
        public int[] viewport;
        public Map<Integer, Integer> units = new HashMap<>();
        public Map<String, float[]> uniforms = new HashMap<>();

        /**
         * First component of the named uniform; throws NullPointerException if the drawn program
         * never had it set.
         */
        public float get(String name) {
            return uniforms.get(name)[0];
        }

        /**
         * A sampler's value is a unit number, so this reads the unit from the uniform and returns
         * the texture bound on that unit when the draw was recorded.
         */
        public int texture(String sampler) {
            return units.get((int) get(sampler));
        }
    }

    /**
     * Read directly by the tests; only these first three are emptied by clear.
     */
    public static final List<Draw> draws = new ArrayList<>();
    public static final List<Integer> deletedTextures = new ArrayList<>();
    public static final List<Integer> deletedPrograms = new ArrayList<>();
    public static final Map<Integer, Bitmap> uploads = new HashMap<>();
    public static final Map<Integer, Integer> framebufferTextures = new HashMap<>();
    private static final Map<Integer, String> sources = new HashMap<>();
    private static final List<String> locations = new ArrayList<>();
    private static final Map<Integer, float[]> values = new HashMap<>();
    private static final Map<Integer, Integer> units = new HashMap<>();
    /**
     * The last bound program, the active unit as an offset from GL_TEXTURE0, and the last bound
     * framebuffer.
     */
    private static int program, unit, framebuffer;
    private static int[] viewport = new int[4];

    public static void clear() {
        draws.clear();
        deletedTextures.clear();
        deletedPrograms.clear();
    }

    public static Draw last() {
        return draws.get(draws.size() - 1);
    }

    /**
     * Draws the filter once from texture 1 at 64x48 and gives what its last draw handed GL.
     */
    public static Draw drawOnce(RenderFilterInf filter) {
        // Empties only the draw and deletion lists, so uploads and bindings from earlier draws
        // remain.
        clear();
        filter.init();
        filter.onViewChange(64, 48);
        filter.onTextureSizeChange(64, 48);
        // Texture 1 is just an id to this shadow, and nothing has been uploaded into it.
        filter.setSourceTexture(1);
        filter.onDraw(1);
        // The last of possibly several draws, for example when a border line is drawn after the
        // picture.
        return last();
    }

    @Implementation
    protected static void glShaderSource(int shader, String source) {
        // Negated so shader ids do not collide with program ids in this shared map; shader 3 is
        // stored under -3.
        sources.put(-shader, source);
    }

    @Implementation
    protected static void glAttachShader(int program, int shader) {
        // Appends the shader's source to the program's; a first attach stores it alone, so vertex
        // then fragment gives vertex + fragment.
        sources.merge(program, sources.get(-shader), String::concat);
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        // One location per program and name pair: the first request for "5 intensity" gets the
        // next free index, and repeats get the same one.
        String key = program + " " + name;
        if (!locations.contains(key)) {
            locations.add(key);
        }
        return locations.indexOf(key);
    }

    @Implementation
    protected static void glUseProgram(int used) {
        program = used;
    }

    @Implementation
    protected static void glUniform1f(int location, float x) {
        // Values are kept by location only, and glDrawArrays pairs them back with names.
        values.put(location, new float[]{x});
    }

    @Implementation
    protected static void glUniform1i(int location, int x) {
        // Stored as a float so a sampler reads back through Draw.get, for example unit 2 as 2.0.
        values.put(location, new float[]{x});
    }

    @Implementation
    protected static void glUniform2f(int location, float x, float y) {
        values.put(location, new float[]{x, y});
    }

    @Implementation
    protected static void glUniform2fv(int location, int count, float[] v, int offset) {
        // Copies count two-component vectors starting at offset, so later changes to the caller's
        // array do not alter the record.
        values.put(location, Arrays.copyOfRange(v, offset, offset + 2 * count));
    }

    @Implementation
    protected static void glUniform3fv(int location, int count, float[] v, int offset) {
        values.put(location, Arrays.copyOfRange(v, offset, offset + 3 * count));
    }

    @Implementation
    protected static void glActiveTexture(int texture) {
        // For example, GL_TEXTURE2 becomes unit 2.
        unit = texture - GLES20.GL_TEXTURE0;
    }

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        // Records the texture on the active unit whatever the target; binding 0 records 0.
        units.put(unit, texture);
    }

    @Implementation
    protected static void glBindFramebuffer(int target, int bound) {
        framebuffer = bound;
    }

    @Implementation
    protected static void glFramebufferTexture2D(int target, int attachment, int textureTarget, int texture, int level) {
        // Credits the texture to the framebuffer bound last.
        framebufferTextures.put(framebuffer, texture);
    }

    @Implementation
    protected static void glViewport(int x, int y, int width, int height) {
        viewport = new int[]{x, y, width, height};
    }

    @Implementation
    protected static void glGetIntegerv(int name, int[] params, int offset) {
        // Any query other than GL_VIEWPORT returns the bound framebuffer id; for the viewport four
        // ints are copied, so params needs four slots after offset.
        int[] value = name == GLES20.GL_VIEWPORT ? viewport : new int[]{framebuffer};
        System.arraycopy(value, 0, params, offset, value.length);
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        Draw draw = new Draw();
        // Null if no shader was ever attached to this program.
        draw.source = sources.get(program);
        draw.program = program;
        draw.framebuffer = framebuffer;
        draw.mode = mode;
        draw.count = count;
        // The array is shared rather than copied, and glViewport always replaces it with a new
        // one, so the record keeps its value.
        draw.viewport = viewport;
        // Copied, so later binds do not change this draw's record.
        draw.units.putAll(units);
        for (int i = 0; i < locations.size(); i++) {
            String[] key = locations.get(i).split(" ");
            // Only values at the drawn program's own locations are kept. Values are never cleared,
            // so a uniform set before an earlier draw of the same program shows up here too.
            if (values.containsKey(i) && Integer.parseInt(key[0]) == program) {
                draw.uniforms.put(key[1], values.get(i));
            }
        }
        draws.add(draw);
    }

    @Implementation
    protected static void glDeleteTextures(int n, int[] textures, int offset) {
        for (int i = 0; i < n; i++) {
            // Every id is recorded, repeats included.
            deletedTextures.add(textures[offset + i]);
        }
    }

    @Implementation
    protected static void glDeleteProgram(int deleted) {
        deletedPrograms.add(deleted);
    }

    @Implements(GLUtils.class)
    public static class Uploads {
        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            // Keyed by the texture bound on the active unit, which matches OpenGLUtils.loadTexture
            // binding before it uploads; if the unit has never been bound, the key is null.
            uploads.put(units.get(unit), bitmap);
        }
    }
}
