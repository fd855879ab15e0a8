package com.nordetix.filter.opengl;

import static com.nordetix.filter.opengl.RecordingFilter.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.nordetix.filter.opengl.bean.TextureMapping;
import com.nordetix.filter.opengl.filter.FilterGrid;
import com.nordetix.filter.opengl.filter.FilterGroup;
import com.nordetix.filter.opengl.filter.ImageAdjustFilter;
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
    private final Bitmap source = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);

    private static void assertSize(int width, int height, Bitmap bitmap) {
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Test
    public void everyFilterBitmapOverloadGivesTheCroppedTurnedSize() throws Exception {
        OpenGLFilter filter = (OpenGLFilter) Filter.getFilterByIndex(context, 0);
        Bitmap plain = filter.filterBitmap(context, source, false);
        assertSize(40, 30, plain);
        assertFalse(plain.hasAlpha());
        assertTrue(filter.filterBitmap(context, source, false, true).hasAlpha());
        RectF half = new RectF(0, 0, 0.5f, 1);
        assertSize(30, 20, filter.filterBitmap(context, source, 90, half));
        assertSize(20, 30, filter.filterBitmap(context, source, 180, half));
        assertSize(30, 20, filter.filterBitmap(context, source, -270, -90, half));
        OpenGLBlendFilter blend = new OpenGLBlendFilter(SrcInBlendFilter.class);
        blend.setBlendBitmap(source);
        assertSize(40, 30, blend.filterBitmap(context, source, false));
    }

    @Test
    public void specialFilterIsDrawnWithItsProgressAtTheOutputSizeAndOrientation() {
        RecordingFilter recording = new RecordingFilter();
        OpenGLSpecialFilter filter = new OpenGLSpecialFilter(recording);
        filter.setFilterProgress(40);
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
        OpenGLSpecialFilter broken = new OpenGLSpecialFilter(() -> null);
        assertSame(source, broken.filterBitmap(context, source, false));
        assertSame(source, broken.filterBitmap(context, source, false, true));
        assertSame(source, broken.filterBitmap(context, source, 0, new RectF(0, 0, 1, 1)));
        OpenGLFilter empty = new OpenGLSpecialFilter(new RecordingFilter());
        Bitmap nothing = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        assertSame(nothing, empty.filterBitmap(context, nothing, 0, new RectF(0, 0, 0.1f, 0.1f)));
    }

    @Test
    public void mappingsAndBorderReachTheRenderFilter() throws Exception {
        RecordingFilter recording = new RecordingFilter();
        OpenGLSpecialFilter filter = new OpenGLSpecialFilter(recording);
        float[] left = {-1, -1, 0, -1, -1, 1, 0, 1};
        float[] right = {0, -1, 1, -1, 0, 1, 1, 1};
        filter.addVertexAndTextureCoordinate(new TextureMapping(left, TextureRotationUtil.TEXTURE_NO_ROTATION));
        filter.addVertexAndTextureCoordinate(Arrays.asList(new TextureMapping(right, TextureRotationUtil.TEXTURE_NO_ROTATION)));
        filter.setBoarder(new float[]{-1, -1, 1, -1, 1, 1, -1, 1});
        filter.filterBitmap(context, source, false);
        // One draw for each mapping, the first with the left half of the quad.
        assertEquals(2, recording.draws.size());
        assertEquals(0f, recording.cubes.get(0).get(2), 0);
        assertEquals(1f, recording.cubes.get(1).get(2), 0);
        assertEquals(true, field(recording, "mIsBoarderEnable"));
        assertEquals(4, field(field(recording, "mBoarderRender"), "mVertexCount"));
    }

    @Test
    public void adjustFiltersHandOnTheirValuesInHundredths() throws Exception {
        OpenGLAdjustFilter adjust = new OpenGLAdjustFilter();
        adjust.setBrightness(150);
        adjust.setTemperature(80);
        ImageAdjustFilter.AdjustFilter render = (ImageAdjustFilter.AdjustFilter) adjust.getRenderFilter(context);
        assertEquals(1.5f, (float) field(render, "mBrightness"), 1e-6);
        assertEquals(1.0f, (float) field(render, "mContrast"), 1e-6);
        assertEquals(0.8f, (float) field(render, "mTemperature"), 1e-6);
        assertEquals(0f, (float) field(render, "mSharpen"), 0);
        assertSize(40, 30, adjust.filterBitmap(context, source, false));

        OpenGLImageAdjustFilter image = new OpenGLImageAdjustFilter();
        image.setSaturation(0);
        image.setSharpen(25);
        image.setBlur(50);
        image.setVignette(100);
        ImageAdjustFilter imageRender = (ImageAdjustFilter) image.getRenderFilter(context);
        assertEquals(0f, (float) field(imageRender, "mSaturation"), 0);
        assertEquals(0.25f, (float) field(imageRender, "mSharpen"), 1e-6);
        assertEquals(0.5f, (float) field(imageRender, "mBlur"), 1e-6);
        assertEquals(1f, (float) field(imageRender, "mVignette"), 1e-6);
        imageRender.onTextureSizeChange(40, 20);
        assertArrayEquals(new float[]{0.025f, 0.05f}, (float[]) field(imageRender, "mTexelSize"), 1e-6f);
    }

    @Test
    public void adjustShadersGoThroughTheDecoder() throws Exception {
        FilterOptions options = new FilterOptions();
        options.setShaderDecoder((ctx, is) -> "decoded " + FilterTest.read(is).length());
        ImageAdjustFilter render = (ImageAdjustFilter) new OpenGLImageAdjustFilter(options).getRenderFilter(context);
        assertTrue(((String) field(render, "mVertexShader")).startsWith("decoded "));
        assertTrue(((String) field(render, "mFragmentShader")).startsWith("decoded "));
    }

    @Test
    public void blendFilterCropsSwapsAndSequences() throws Exception {
        OpenGLBlendFilter filter = new OpenGLBlendFilter(SrcInBlendFilter.class);
        filter.setBlendBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        filter.setNeedCropToFitTexture(true);
        filter.setSwap(true);
        SrcInBlendFilter render = (SrcInBlendFilter) filter.getRenderFilter(context);
        assertEquals(true, field(render, "mIsSwaped"));
        render.onTextureSizeChange(50, 50);
        assertEquals(new RectF(0.25f, 0, 0.75f, 1), field(render, "mCropRectF"));

        filter.setBlendBitmap(new Bitmap[]{source, source}, 40);
        SrcInBlendFilter sequence = (SrcInBlendFilter) filter.getRenderFilter(context);
        assertEquals(40L, field(sequence, "mSpaceTime"));
        sequence.init();
        sequence.onDraw(1);
        assertEquals(2, ((int[]) field(sequence, "mTextureBlends")).length);
        assertSize(40, 30, filter.filterBitmap(context, source, false));
    }

    @Test
    public void blendTextureFollowsOrientationAndMirror() throws Exception {
        SrcInBlendFilter srcIn = new SrcInBlendFilter();
        srcIn.setDeviceOrientation(90);
        assertArrayEquals(TextureRotationUtil.TEXTURE_NO_ROTATION, coordinates2(srcIn), 0);
        com.nordetix.filter.opengl.filter.BlendFilter blend = new com.nordetix.filter.opengl.filter.BlendFilter("void main(){}");
        blend.setDeviceOrientation(90);
        assertArrayEquals(new float[]{0, 0, 0, 1, 1, 0, 1, 1}, coordinates2(blend), 0);
        blend.setDeviceOrientation(0);
        blend.setMirrorVertical(true);
        assertArrayEquals(new float[]{0, 0, 1, 0, 0, 1, 1, 1}, coordinates2(blend), 0);
    }

    private static float[] coordinates2(Object blend) throws Exception {
        FloatBuffer buffer = (FloatBuffer) field(blend, "mInputTextureCoordinate2Buffer");
        float[] values = new float[8];
        buffer.get(values).position(0);
        return values;
    }

    @Test
    public void gridDrawsFourFiltersEachInAQuarter() {
        RecordingFilter[] cells = {new RecordingFilter(), new RecordingFilter(), new RecordingFilter(), new RecordingFilter()};
        OpenGLFilterGrid grid = new OpenGLFilterGrid(new OpenGLSpecialFilter(cells[0]), new OpenGLSpecialFilter(cells[1]),
                new OpenGLSpecialFilter(cells[2]), new OpenGLSpecialFilter(cells[3]));
        assertSize(40, 30, grid.filterBitmap(context, source, false));
        for (RecordingFilter cell : cells) {
            assertEquals(20, cell.viewWidth);
            assertEquals(15, cell.viewHeight);
            assertEquals(40, cell.textureWidth);
            assertEquals(cells[0].draws, cell.draws);
            assertEquals(1, cell.draws.size());
        }
    }

    @Test
    public void customGroupChainsItsFiltersWithTheirOwnProgress() throws Exception {
        RecordingFilter first = new RecordingFilter(), second = new RecordingFilter();
        OpenGLSpecialFilter secondFilter = new OpenGLSpecialFilter(second);
        CustomOpenGLFilterGroup group = new CustomOpenGLFilterGroup(new OpenGLFilter[]{new OpenGLSpecialFilter(first), secondFilter});
        group.setFilterProgress(1, 30);
        assertEquals(0.3f, group.getRealProgress(1), 1e-6);
        FilterGroup render = (FilterGroup) group.getRenderFilter(context);
        assertEquals(2, render.getFilterCount());
        assertEquals(0.3f, second.intensity, 1e-6);
        render.setSpecIntensity(0, 0.6f);
        assertEquals(0.6f, first.intensity, 1e-6);
        assertSize(40, 30, group.filterBitmap(context, source, false));
        // The first draws the source into a framebuffer upside down; the second reads that texture.
        assertEquals(1, first.draws.size());
        assertEquals(1f, first.cubes.get(0).get(1), 0);
        assertEquals(1, second.draws.size());
        assertEquals(-1f, second.cubes.get(0).get(1), 0);
        assertNotEquals(first.draws.get(0), second.draws.get(0));
    }

    @Test
    public void groupOfOneDrawsWithTheCallersBuffers() {
        RecordingFilter only = new RecordingFilter();
        FilterGroup group = new FilterGroup(Arrays.asList(only));
        group.init();
        group.onViewChange(10, 10);
        FloatBuffer cube = FloatBuffer.wrap(new float[8]);
        group.onDraw(5, cube, cube);
        assertSame(cube, only.cubes.get(0));
        FilterGrid grid = new FilterGrid(Arrays.asList(new RecordingFilter(), new RecordingFilter(), new RecordingFilter(),
                new RecordingFilter(), only));
        assertEquals(4, grid.getFilterCount());
    }
}
