/*
 * Robolectric tests of how filters are built from their configuration: by index, from JSON given
 * directly, from shader files on disk, through a shader decoder, and the bundled lookup filter.
 * Each test draws the filter once through GLRecorder's drawOnce. It then checks the concatenated
 * shader sources, the uniforms by name and the uploaded textures that reached the GL shadow.
 */
package com.nordetix.filter.opengl;

import static com.nordetix.filter.opengl.GLRecorder.drawOnce;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import com.nordetix.filter.opengl.utils.OpenGLUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private String raw(int id) throws Exception {
        // Reads a raw resource with no decoder, for comparison with a draw's concatenated source.
        return OpenGLUtils.loadRawSource(context, id);
    }

    @Test
    public void filterByIndexReadsItsConfigAndShaders() throws Exception {
        OpenGLFilter filter = (OpenGLFilter) Filter.getFilterByIndex(context, 0);
        assertEquals(0, filter.getFilterIndex());
        // Progress is given on a 0..100 scale, and the draw below shows 40 reaching the shader as
        // 0.4 for this config.
        filter.setFilterProgress(40);
        GLRecorder.Draw draw = drawOnce(filter.getRenderFilter(context));
        // GLRecorder appends each attached shader's source to its program, vertex first, so the
        // expected source is the two raw files joined in that order.
        assertEquals(raw(R.raw.com_nordetix_filter_vertex_shader) + raw(R.raw.com_nordetix_filter_fragment_shader_0), draw.source);
        assertEquals(0.4f, draw.get("intensity"), 1e-6);
        assertEquals(0f, draw.get("lomo"), 0);
        // The same instance is returned both times, so the config for an index is cached.
        assertSame(Filter.getConfig(context, 0), Filter.getConfig(context, 0));
    }

    @Test
    public void unknownIndexFails() throws Exception {
        // A missing config gives null rather than throwing, and the two lookups below fail with
        // different exceptions.
        assertNull(Filter.getConfig(context, 9999));
        // Without a config there is no JSON text to read.
        assertThrows(NullPointerException.class, () -> Filter.getFilterByIndex(context, 9999));
        // Init params come through Resources, so an unknown index surfaces as
        // Resources.NotFoundException.
        assertThrows(Resources.NotFoundException.class, () -> Filter.getFilterInitParams(context, 9999));
    }

    @Test
    public void configArgumentsTexturesAndLomoReachGL() throws Exception {
        // Index 7, with the second argument false and no options; the JSON names raw resources for
        // both shaders and a lookup image for inputImageTexture2.
        OpenGLFreedomFilter filter = new OpenGLFreedomFilter(7, false, null);
        filter.setConfig(context, "{\"vertex\":\"com_nordetix_filter_vertex_shader\","
                + "\"fragment\":\"com_nordetix_filter_fragment_shader_0\","
                + "\"argumentConfig\":{\"offset\":0.25},"
                + "\"textureConfig\":{\"inputImageTexture2\":\"lookup_wi_classic\"}}");
        filter.setLomo(true);
        GLRecorder.Draw draw = drawOnce(filter.getRenderFilter(context));
        assertEquals(0.25f, draw.get("offset"), 0);
        assertEquals(1f, draw.get("lomo"), 0);
        int unit = (int) draw.get("inputImageTexture2");
        assertTrue(unit != 0 && unit != 2);
        // draw.texture maps the sampler's unit to the texture bound on it, and uploads maps that
        // texture to its bitmap, here the 512-wide lookup image.
        assertEquals(512, GLRecorder.uploads.get(draw.texture("inputImageTexture2")).getWidth());
    }

    @Test
    public void downloadedFilterReadsItsShadersFromFiles() throws Exception {
        File vertex = new File(context.getCacheDir(), "downloaded.vsh"), fragment = new File(context.getCacheDir(), "downloaded.fsh");
        Files.write(vertex.toPath(), "vertex;".getBytes(StandardCharsets.UTF_8));
        Files.write(fragment.toPath(), "fragment;".getBytes(StandardCharsets.UTF_8));
        OpenGLFreedomFilter filter = new OpenGLFreedomFilter(9, true, null);
        // With the second constructor argument true, the vertex and fragment values are file
        // paths, and their contents reach GL unchanged.
        filter.setConfig(context, "{\"vertex\":\"" + vertex + "\",\"fragment\":\"" + fragment + "\"}");
        assertEquals("vertex;fragment;", drawOnce(filter.getRenderFilter(context)).source);
    }

    @Test
    public void optionsDecoderReadsTheShaders() throws Exception {
        // The source cache is static and outlives a single test, so it is cleared before the test
        // to make the decoder really run, and after it to keep decoded text out of other tests.
        OpenGLFilter.mShaderSourceCache.clear();
        final List<String> decoded = new ArrayList<>();
        FilterOptions options = new FilterOptions();
        options.setShaderDecoder((ctx, is) -> {
            String text = read(is);
            decoded.add(text);
            // Each decode returns a marker carrying the input's length, so the draw's source shows
            // both shaders went through the decoder, vertex first.
            return "decoded " + text.length() + ";";
        });
        OpenGLFilter filter = (OpenGLFilter) Filter.getFilterByIndex(context, 0, options);
        GLRecorder.Draw draw = drawOnce(filter.getRenderFilter(context));
        assertEquals(2, decoded.size());
        assertEquals("decoded " + decoded.get(0).length() + ";decoded " + decoded.get(1).length() + ";", draw.source);
        OpenGLFilter.mShaderSourceCache.clear();
    }

    /**
     * Reads the whole stream as UTF-8 without closing it and rethrows IOException unchecked;
     * OpenGLFilterTest uses it as well.
     */
    static String read(InputStream is) {
        try {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void retricaFilterUsesTheBundledLookup() throws Exception {
        OpenGLFilter filter = (OpenGLFilter) Filter.getRetricaFilter(context, 0);
        GLRecorder.Draw draw = drawOnce(filter.getRenderFilter(context));
        assertEquals(raw(R.raw.retrica_lookup_vertext) + raw(R.raw.retrica_lookup_fragment_filter), draw.source);
        // The lookup image is the identity: tile 8*row+column is the blue level, red and green run across it.
        Bitmap lookup = GLRecorder.uploads.get(draw.texture("inputImageTexture2"));
        assertEquals(512, lookup.getWidth());
        // Pixel (3*64+10, 2*64+20) lies in tile row 2, column 3, which is tile 19, so blue is 19.
        // Inside the tile, x 10 and y 20 give red 10 and green 20. Each level is scaled from 0..63
        // to 0..255 and rounded, for example 10*255/63 = 40.48, which rounds to 40.
        assertEquals(Color.rgb(Math.round(10 * 255f / 63), Math.round(20 * 255f / 63), Math.round(19 * 255f / 63)),
                lookup.getPixel(3 * 64 + 10, 2 * 64 + 20));
    }

    @Test
    public void progressMapsOntoTheConfiguredRangeBothWays() throws Exception {
        OpenGLFreedomFilter filter = new OpenGLFreedomFilter(8, false, null);
        filter.setConfig(context, "{\"vertex\":\"v\",\"fragment\":\"f\","
                + "\"progressConfig\":{\"startProgress\":20,\"endProgress\":80,\"defaultProgress\":50}}");
        assertEquals(50, filter.getFilterProgress());
        assertEquals(0.5f, filter.getRealProgress(), 1e-6);
        filter.setFilterProgress(25);
        assertEquals(25, filter.getFilterProgress());
        // Progress 25 maps into 20..80 as 20 + 0.25 * 60 = 35, that is 0.35; the default 50 gives
        // 20 + 0.5 * 60 = 50, that is 0.5.
        assertEquals(0.35f, filter.getRealProgress(), 1e-6);
    }

    @Test
    public void initParamsOfFilterZero() {
        assertEquals("{}", Filter.getFilterInitParams(context, 0));
    }

    @Test
    public void threeDFilterKeepsItsColoursUnlessGiven() throws Exception {
        GLRecorder.Draw plain = drawOnce(new OpenGLThreeDFilter(context, null).getRenderFilter(context));
        assertArrayEquals(new float[]{1, 0, 0}, plain.uniforms.get("colorRed"), 0);
        assertArrayEquals(new float[]{0, 1, 1}, plain.uniforms.get("colorGB"), 0);
        assertEquals(0.01f, plain.get("offset"), 1e-6);
        // Only the end is checked, because the vertex source is joined in front of the fragment
        // source.
        assertTrue(plain.source.endsWith(raw(R.raw.com_nordetix_filter_fragment_shader_3d)));

        // Color.GREEN is passed before Color.MAGENTA and lands in colorGB, so this constructor
        // takes the colorGB colour first.
        GLRecorder.Draw coloured = drawOnce(new OpenGLThreeDFilter(context, null, Color.GREEN, Color.MAGENTA)
                .getRenderFilter(context));
        assertArrayEquals(new float[]{0, 1, 0}, coloured.uniforms.get("colorGB"), 0);
        assertArrayEquals(new float[]{1, 0, 1}, coloured.uniforms.get("colorRed"), 0);
    }
}
