/*
 * Robolectric tests of the OpenGLFilter family on a 40x30 bitmap. They cover output size after
 * crop and turn, returning the source when rendering fails, mappings and the border line, adjust
 * values, blend swaps, crops and sequences, the 2x2 grid, and filter groups. Assertions read
 * GLRecorder's per-draw record and what each RecordingFilter was handed.
 */
package com.nordetix.filter.opengl;

import static com.nordetix.filter.opengl.GLRecorder.drawOnce;
import static com.nordetix.filter.opengl.RecordingFilter.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.nordetix.filter.opengl.bean.TextureMapping;
import com.nordetix.filter.opengl.filter.FilterGrid;
import com.nordetix.filter.opengl.filter.FilterGroup;
import com.nordetix.filter.opengl.filter.RenderFilterInf;
import com.nordetix.filter.opengl.filter.SrcInBlendFilter;
import com.nordetix.filter.opengl.utils.TextureRotationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.FloatBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OpenGLFilterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The sizes checked below are all derived from this 40x30 source.
     */
    private final Bitmap source = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);

    private static void assertSize(int width, int height, Bitmap bitmap) {
        // Compared as "WxH" text so a failure shows both sizes at once.
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Test
    public void everyFilterBitmapOverloadGivesANewBitmapOfTheCroppedTurnedSize() throws Exception {
        // Index 0's config gives a plain filter used for every overload.
        OpenGLFilter filter = (OpenGLFilter) Filter.getFilterByIndex(context, 0);
        GLRecorder.clear();
        Bitmap plain = filter.filterBitmap(context, source, false);
        assertNotSame(source, plain);
        assertSize(40, 30, plain);
        // The three-argument call yields an opaque bitmap, while the four-argument form with true
        // keeps alpha.
        assertFalse(plain.hasAlpha());
        // The offscreen render is released at once: the filter's program and the uploaded picture.
        GLRecorder.Draw draw = GLRecorder.last();
        assertTrue(GLRecorder.deletedPrograms.contains(draw.program));
        assertTrue(GLRecorder.deletedTextures.contains(draw.units.get(0)));
        assertTrue(filter.filterBitmap(context, source, false, true).hasAlpha());
        RectF half = new RectF(0, 0, 0.5f, 1);
        // The half crop is 20x30; a 90-degree turn gives 30x20, and 180 leaves it at 20x30.
        assertSize(30, 20, filter.filterBitmap(context, source, 90, half));
        assertSize(20, 30, filter.filterBitmap(context, source, 180, half));
        // -270 is a quarter turn like 90, so the half crop again comes out 30x20; the -90 second
        // angle does not change the size.
        assertSize(30, 20, filter.filterBitmap(context, source, -270, -90, half));
        // Of an odd width, the right half is cut inside the bitmap and filtered.
        Bitmap odd = Bitmap.createBitmap(25, 10, Bitmap.Config.ARGB_8888);
        // 25 * 0.5 = 12.5, so the right half starts mid-pixel, yet a new bitmap is still returned.
        assertNotSame(odd, filter.filterBitmap(context, odd, 0, new RectF(0.5f, 0, 1, 1)));
    }

    @Test
    public void specialFilterIsDrawnWithItsProgressAtTheOutputSizeAndOrientation() {
        RecordingFilter recording = new RecordingFilter();
        OpenGLSpecialFilter filter = new OpenGLSpecialFilter(recording);
        filter.setFilterProgress(40);
        // The middle half of 40x30 is 20x30, and the 90 turn makes both the output and the
        // filter's view and texture 30x20, while -90 reaches the filter as 270.
        filter.filterBitmap(context, source, 90, -90, new RectF(0.25f, 0, 0.75f, 1));
        assertEquals(0.4f, recording.intensity, 1e-6);
        assertEquals(270, recording.deviceOrientation);
        assertEquals(30, recording.viewWidth);
        assertEquals(20, recording.viewHeight);
        assertEquals(30, recording.textureWidth);
        assertEquals(20, recording.textureHeight);
        assertEquals(1, recording.draws.size());
    }

    @Test
    public void aFailedFilterGivesTheSourceBack() {
        // The supplier gives no render filter, so each overload below must return the very same
        // source object.
        OpenGLSpecialFilter broken = new OpenGLSpecialFilter(() -> null);
        assertSame(source, broken.filterBitmap(context, source, false));
        assertSame(source, broken.filterBitmap(context, source, false, true));
        assertSame(source, broken.filterBitmap(context, source, 0, new RectF(0, 0, 1, 1)));
        OpenGLFilter empty = new OpenGLSpecialFilter(new RecordingFilter());
        // A tenth of a 1x1 bitmap is less than one pixel, and the source comes back.
        Bitmap nothing = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        assertSame(nothing, empty.filterBitmap(context, nothing, 0, new RectF(0, 0, 0.1f, 0.1f)));
    }

    @Test
    public void mappingsAndBorderReachTheRenderFilter() throws Exception {
        RecordingFilter recording = new RecordingFilter();
        OpenGLSpecialFilter filter = new OpenGLSpecialFilter(recording);
        // The left and right halves of clip space, listed bottom-left, bottom-right, top-left,
        // top-right like the texture coordinates.
        float[] left = {-1, -1, 0, -1, -1, 1, 0, 1};
        float[] right = {0, -1, 1, -1, 0, 1, 1, 1};
        filter.addVertexAndTextureCoordinate(new TextureMapping(left, TextureRotationUtil.TEXTURE_NO_ROTATION));
        filter.addVertexAndTextureCoordinate(Arrays.asList(new TextureMapping(right, TextureRotationUtil.TEXTURE_NO_ROTATION)));
        // The four corners go in order around the quad, as a line loop needs.
        filter.setBoarder(new float[]{-1, -1, 1, -1, 1, 1, -1, 1});
        GLRecorder.clear();
        filter.filterBitmap(context, source, false);
        // One draw for each mapping, the first with the left half of the quad, each followed by the
        // border as a closed line through its four points.
        assertEquals(2, recording.draws.size());
        // Element 2 of a vertex buffer is the bottom-right x: 0 for the left half and 1 for the
        // right.
        assertEquals(0f, recording.cubes.get(0).get(2), 0);
        assertEquals(1f, recording.cubes.get(1).get(2), 0);
        // Two picture draws plus two border loops.
        assertEquals(4, GLRecorder.draws.size());
        for (int i = 1; i < 4; i += 2) {
            assertEquals(GLES20.GL_LINE_LOOP, GLRecorder.draws.get(i).mode);
            assertEquals(4, GLRecorder.draws.get(i).count);
        }
    }

    @Test
    public void adjustFiltersHandOnTheirValuesInHundredths() throws Exception {
        OpenGLAdjustFilter adjust = new OpenGLAdjustFilter();
        adjust.setBrightness(150);
        adjust.setTemperature(80);
        assertNotSame(source, adjust.filterBitmap(context, source, false));
        GLRecorder.Draw draw = GLRecorder.last();
        assertEquals(1.5f, draw.get("brightness"), 1e-6);
        // Left unset, contrast and saturation stay at 1.0 and sharpen at 0.
        assertEquals(1.0f, draw.get("contrast"), 1e-6);
        assertEquals(1.0f, draw.get("saturation"), 1e-6);
        assertEquals(0.8f, draw.get("temperature"), 1e-6);
        assertEquals(0f, draw.get("sharpen"), 0);

        OpenGLImageAdjustFilter image = new OpenGLImageAdjustFilter();
        image.setSaturation(0);
        image.setSharpen(25);
        image.setBlur(50);
        image.setVignette(100);
        assertNotSame(source, image.filterBitmap(context, source, false));
        draw = GLRecorder.last();
        assertEquals(0f, draw.get("saturation"), 0);
        assertEquals(0.25f, draw.get("sharpen"), 1e-6);
        assertEquals(0.5f, draw.get("blur"), 1e-6);
        assertEquals(1f, draw.get("vignette"), 1e-6);
        // One pixel of the 40x30 source in texture units: 1/40 across and 1/30 down.
        assertArrayEquals(new float[]{1 / 40f, 1 / 30f}, draw.uniforms.get("texelSize"), 1e-6f);
    }

    @Test
    public void adjustShadersGoThroughTheDecoder() throws Exception {
        FilterOptions options = new FilterOptions();
        options.setShaderDecoder((ctx, is) -> "decoded " + FilterTest.read(is).length() + ";");
        GLRecorder.Draw draw = drawOnce(new OpenGLImageAdjustFilter(options).getRenderFilter(context));
        // Two decoded markers back to back show that both adjust shaders went through the options'
        // decoder.
        assertTrue(draw.source.matches("(decoded \\d+;){2}"));
    }

    @Test
    public void blendFilterSwapsCropsAndSequences() throws Exception {
        OpenGLBlendFilter filter = new OpenGLBlendFilter(SrcInBlendFilter.class);
        // 100x50, twice as wide as it is tall, for the crop-to-fit case below.
        Bitmap blend = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        filter.setBlendBitmap(blend);
        assertNotSame(source, filter.filterBitmap(context, source, false));
        GLRecorder.Draw draw = GLRecorder.last();
        // The blend picture sits on unit 2, so the sampler holds 2.
        assertEquals(2, (int) draw.get("inputImageTexture2"));
        assertSame(blend, GLRecorder.uploads.get(draw.units.get(2)));
        // Swapped, the blend picture is the main input and the picture goes to unit 2.
        filter.setSwap(true);
        filter.filterBitmap(context, source, false);
        draw = GLRecorder.last();
        assertSame(blend, GLRecorder.uploads.get(draw.units.get(0)));
        // The 40-wide source is now the picture on unit 2.
        assertEquals(40, GLRecorder.uploads.get(draw.units.get(2)).getWidth());

        filter.setNeedCropToFitTexture(true);
        SrcInBlendFilter render = (SrcInBlendFilter) filter.getRenderFilter(context);
        // To fit a 50x50 texture, the 100x50 blend picture keeps 50/100 of its width centred, x
        // 0.25 to 0.75, at full height.
        render.onTextureSizeChange(50, 50);
        assertEquals(new RectF(0.25f, 0, 0.75f, 1), field(render, "mCropRectF"));

        // A sequence steps to its next picture once the frame time has passed.
        Bitmap[] frames = {Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888),
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)};
        // Swap is turned off again so the sequence is the second input.
        filter.setSwap(false);
        // 300 is the frame time in milliseconds, as the 350 ms sleep below shows.
        filter.setBlendBitmap(frames, 300);
        RenderFilterInf sequence = filter.getRenderFilter(context);
        assertSame(frames[0], GLRecorder.uploads.get(drawOnce(sequence).texture("inputImageTexture2")));
        sequence.onDraw(1);
        // Drawn again at once, still inside 300 ms, so the first picture stays.
        assertSame(frames[0], GLRecorder.uploads.get(GLRecorder.last().texture("inputImageTexture2")));
        Thread.sleep(350);
        sequence.onDraw(1);
        assertSame(frames[1], GLRecorder.uploads.get(GLRecorder.last().texture("inputImageTexture2")));
        // A shorter sequence replaces it from its first picture at once; the old pictures are deleted.
        Bitmap[] shorter = {Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)};
        int old = GLRecorder.last().texture("inputImageTexture2");
        ((SrcInBlendFilter) sequence).setBlendBitmap(shorter, 300);
        // Drawn right after the replacement on the render filter, with no wait.
        sequence.onDraw(1);
        assertSame(shorter[0], GLRecorder.uploads.get(GLRecorder.last().texture("inputImageTexture2")));
        assertTrue(GLRecorder.deletedTextures.contains(old));
    }

    @Test
    public void blendTextureFollowsOrientationAndMirror() throws Exception {
        SrcInBlendFilter srcIn = new SrcInBlendFilter();
        srcIn.setDeviceOrientation(90);
        // SrcInBlendFilter keeps its second coordinates upright whatever the orientation.
        assertArrayEquals(TextureRotationUtil.TEXTURE_NO_ROTATION, coordinates2(srcIn), 0);
        com.nordetix.filter.opengl.filter.BlendFilter blend = new com.nordetix.filter.opengl.filter.BlendFilter("void main(){}");
        blend.setDeviceOrientation(90);
        // At 90, BlendFilter's corners show (0,0), (0,1), (1,0), (1,1), which is
        // TEXTURE_NO_ROTATION turned by a quarter.
        assertArrayEquals(new float[]{0, 0, 0, 1, 1, 0, 1, 1}, coordinates2(blend), 0);
        blend.setDeviceOrientation(0);
        blend.setMirrorVertical(true);
        // A vertical mirror maps each t of TEXTURE_NO_ROTATION to 1 - t.
        assertArrayEquals(new float[]{0, 0, 1, 0, 0, 1, 1, 1}, coordinates2(blend), 0);
    }

    private static float[] coordinates2(Object blend) throws Exception {
        FloatBuffer buffer = (FloatBuffer) field(blend, "mInputTextureCoordinate2Buffer");
        float[] values = new float[8];
        // get advances the buffer, so its position is put back to 0 after reading.
        buffer.get(values).position(0);
        return values;
    }

    @Test
    public void gridDrawsFourFiltersEachInItsQuarter() {
        RecordingFilter[] cells = {new RecordingFilter(), new RecordingFilter(), new RecordingFilter(), new RecordingFilter()};
        OpenGLFilterGrid grid = new OpenGLFilterGrid(new OpenGLSpecialFilter(cells[0]), new OpenGLSpecialFilter(cells[1]),
                new OpenGLSpecialFilter(cells[2]), new OpenGLSpecialFilter(cells[3]));
        GLRecorder.clear();
        // 41x31 splits unevenly into 20+21 columns and 15+16 rows.
        assertSize(41, 31, grid.filterBitmap(context, Bitmap.createBitmap(41, 31, Bitmap.Config.ARGB_8888), false));
        // Top-left, top-right, bottom-left, bottom-right, GL's rows counted from the bottom; the right
        // and bottom cells take the odd column and row.
        int[][] quarters = {{0, 16, 20, 15}, {20, 16, 21, 15}, {0, 0, 20, 16}, {20, 0, 21, 16}};
        assertEquals(4, GLRecorder.draws.size());
        for (int i = 0; i < 4; i++) {
            assertArrayEquals(quarters[i], GLRecorder.draws.get(i).viewport);
            // Every cell reports the full 41-wide texture, not its own quarter.
            assertEquals(41, cells[i].textureWidth);
            assertEquals(cells[0].draws, cells[i].draws);
        }
    }

    @Test
    public void customGroupChainsItsFiltersWithTheirOwnProgress() throws Exception {
        RecordingFilter first = new RecordingFilter(), second = new RecordingFilter();
        OpenGLSpecialFilter secondFilter = new OpenGLSpecialFilter(second);
        CustomOpenGLFilterGroup group = new CustomOpenGLFilterGroup(new OpenGLFilter[]{new OpenGLSpecialFilter(first), secondFilter});
        // Progress 30 for member 1 reaches that member's render filter as intensity 0.3.
        group.setFilterProgress(1, 30);
        assertEquals(0.3f, group.getRealProgress(1), 1e-6);
        FilterGroup render = (FilterGroup) group.getRenderFilter(context);
        assertEquals(2, render.getFilterCount());
        assertEquals(0.3f, second.intensity, 1e-6);
        // Intensity set on the built group by member index reaches the first member directly.
        render.setSpecIntensity(0, 0.6f);
        assertEquals(0.6f, first.intensity, 1e-6);
        GLRecorder.clear();
        assertSize(40, 30, group.filterBitmap(context, source, false));
        // The first draws the source into a framebuffer upside down; the second reads that texture
        // and draws onto the target.
        assertNotEquals(0, GLRecorder.draws.get(0).framebuffer);
        assertEquals(0, GLRecorder.draws.get(1).framebuffer);
        assertEquals(1, first.draws.size());
        // Element 1 is the bottom-left y: +1 for the framebuffer pass, which flips the picture,
        // and -1 for the final pass.
        assertEquals(1f, first.cubes.get(0).get(1), 0);
        assertEquals(1, second.draws.size());
        assertEquals(-1f, second.cubes.get(0).get(1), 0);
        // The two members were drawn with different inputs.
        assertNotEquals(first.draws.get(0), second.draws.get(0));
    }

    @Test
    public void groupOfOneDrawsWithTheCallersBuffers() {
        RecordingFilter only = new RecordingFilter();
        FilterGroup group = new FilterGroup(Arrays.asList(only));
        group.init();
        group.onViewChange(10, 10);
        FloatBuffer cube = FloatBuffer.wrap(new float[8]);
        // With a single member, the group hands the caller's cube buffer straight through.
        group.onDraw(5, cube, cube);
        assertSame(cube, only.cubes.get(0));
        FilterGrid grid = new FilterGrid(Arrays.asList(new RecordingFilter(), new RecordingFilter(), new RecordingFilter(),
                new RecordingFilter(), only));
        // A grid counts four cells, and the fifth filter in the list is not counted.
        assertEquals(4, grid.getFilterCount());
    }
}
