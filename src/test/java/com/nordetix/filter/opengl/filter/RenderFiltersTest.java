package com.nordetix.filter.opengl.filter;

import static com.nordetix.filter.opengl.RecordingFilter.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.nordetix.filter.opengl.BuiltInFilterGroup;
import com.nordetix.filter.opengl.utils.FilterUtils;
import com.nordetix.filter.opengl.utils.MatrixState;
import com.nordetix.filter.opengl.utils.OpenGLUtils;
import com.nordetix.filter.opengl.utils.TextureRotationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RenderFiltersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static void drawOnce(RenderFilterInf filter) {
        filter.init();
        filter.onViewChange(64, 48);
        filter.onTextureSizeChange(64, 48);
        filter.setSourceTexture(1);
        filter.onDraw(1);
        filter.destroy();
    }

    @Test
    public void builtInGroupsAreBuiltAndDrawn() {
        FilterUtils utils = new FilterUtils();
        RenderFilterGroupInf box = utils.getBuiltInFilterGroup(context, BuiltInFilterGroup.BOX_BLUR);
        RenderFilterGroupInf gaussian = utils.getBuiltInFilterGroup(context, BuiltInFilterGroup.GAUSSIAN_BLUR);
        RenderFilterGroupInf unsharpen = utils.getBuiltInFilterGroup(context, BuiltInFilterGroup.UNSHARPEN);
        assertTrue(box instanceof BoxBlurFilter);
        assertTrue(gaussian instanceof GaussianBlurFilter);
        for (RenderFilterGroupInf group : new RenderFilterGroupInf[]{box, gaussian, unsharpen}) {
            assertEquals(2, group.getFilterCount());
            drawOnce(group);
            assertTrue(group.isInited());
        }
        assertTrue(unsharpen.getFilters().get(0) instanceof GaussianBlurFilter);
    }

    @Test
    public void renderFiltersUsedDirectlyDraw() throws Exception {
        BilateralFilter bilateral = new BilateralFilter(context);
        assertEquals(OpenGLUtils.loadRawSource(context, context.getResources().getIdentifier(
                "com_nordetix_filter_fragment_shader_bilateral", "raw", context.getPackageName())), field(bilateral, "mFragmentShader"));
        bilateral.setSpecIntensity(4);
        assertEquals(4f, (float) field(bilateral, "mSpecIntensity"), 0);
        RenderFilterInf[] filters = {new WaterWaveFilter(), new RippleFilter(), bilateral,
                new TextureSamplingFilter(AbsOpenGLImageFilter.NO_FILTER_VERTEX_SHADER, AbsOpenGLImageFilter.NO_FILTER_FRAGMENT_SHADER,
                        AbsOpenGLImageFilter.NO_FILTER_VERTEX_SHADER, AbsOpenGLImageFilter.NO_FILTER_FRAGMENT_SHADER)};
        for (RenderFilterInf filter : filters) {
            drawOnce(filter);
            assertTrue(filter.isInited());
        }
        assertEquals(64, field(filters[1], "mTextureWidth"));
    }

    @Test
    public void animatedBlendUploadsSpritesOnFirstDrawAndMovesThem() throws Exception {
        AnimationBlendFilter filter = new AnimationBlendFilter(context, AbsOpenGLImageFilter.NO_FILTER_FRAGMENT_SHADER);
        filter.setBlendCount(3);
        Bitmap sprite = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        filter.setBlendBitmap(sprite, sprite);
        filter.init();
        filter.onViewChange(64, 48);
        filter.onDraw(1);
        int[] textures = (int[]) field(filter, "mBlendTextures");
        assertNotEquals(0, textures[0]);
        assertNotEquals(textures[0], textures[1]);
        Object[] infos = (Object[]) field(filter, "mBlendInfos");
        assertEquals(16, field(infos[0], "blendWidth"));
        assertNotEquals(OpenGLUtils.NO_TEXTURE, (int) field(filter, "mFrameTexture"));
        float before = (float) field(infos[0], "blendTranslateY");
        filter.startAnimation();
        for (int i = 0; i < 200 && before == (float) field(infos[0], "blendTranslateY"); i++) {
            Thread.sleep(10);
        }
        filter.endAnimation();
        assertNotEquals(before, (float) field(infos[0], "blendTranslateY"), 0);
    }

    @Test
    public void freedomTexturesReplaceEachOtherAndLeaveUnitsZeroAndTwo() throws Exception {
        FreedomFilter filter = new FreedomFilter(AbsOpenGLImageFilter.NO_FILTER_VERTEX_SHADER, AbsOpenGLImageFilter.NO_FILTER_FRAGMENT_SHADER);
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        filter.setTexture(new String[]{"a", "b"}, new Bitmap[]{bitmap, bitmap});
        filter.setTexture(new String[]{"c"}, new Bitmap[]{bitmap});
        filter.init();
        filter.onDraw(1);
        assertArrayEquals(new String[]{"c"}, (String[]) field(filter, "mTextureNames"));
        assertEquals(1, ((int[]) field(filter, "mTextures")).length);
        assertEquals(3, field(filter, "FIRST_TEXTURE_UNIT"));
        filter.destroy();
        assertEquals(null, field(filter, "mTextures"));
    }

    @Test
    public void textureCoordinatesTurnCounterclockwiseAndCrop() {
        RectF whole = new RectF(0, 0, 1, 1);
        assertArrayEquals(TextureRotationUtil.TEXTURE_NO_ROTATION, TextureRotationUtil.getImageCoordinateRotation(0, whole), 0);
        // Turned a quarter counterclockwise, the bottom-left corner shows the picture's top-left.
        assertArrayEquals(new float[]{0, 0, 0, 1, 1, 0, 1, 1}, TextureRotationUtil.getImageCoordinateRotation(90, whole), 0);
        assertArrayEquals(new float[]{1, 0, 0, 0, 1, 1, 0, 1}, TextureRotationUtil.getImageCoordinateRotation(180, whole), 0);
        assertArrayEquals(new float[]{1, 1, 1, 0, 0, 1, 0, 0}, TextureRotationUtil.getImageCoordinateRotation(270, whole), 0);
        assertArrayEquals(new float[]{0.25f, 0.5f, 0.75f, 0.5f, 0.25f, 0, 0.75f, 0},
                TextureRotationUtil.getImageCoordinateRotation(0, new RectF(0.25f, 0, 0.75f, 0.5f)), 0);
    }

    @Test
    public void finalMatrixIsProjectionCameraAndModel() {
        MatrixState state = new MatrixState();
        state.setInitStack();
        state.setCamera(0, 0, 1f, 0f, 0f, 0f, 0f, 1.0f, 0.0f);
        state.setProjectFrustum(-2, 2, -1, 1, 1, 4);
        state.pushMatrix();
        state.translate(1, 0.5f, 0);
        state.rotate(90, 0, 0, 1);
        // The model point (0.5, 0) turns to (0, 0.5), moves to (1, 1), and lies on the near plane.
        float[] clip = new float[4];
        android.opengl.Matrix.multiplyMV(clip, 0, state.getFinalMatrix(), 0, new float[]{0.5f, 0, 0, 1}, 0);
        assertEquals(0.5f, clip[0] / clip[3], 1e-5);
        assertEquals(1f, clip[1] / clip[3], 1e-5);
        state.popMatrix();
        android.opengl.Matrix.multiplyMV(clip, 0, state.getFinalMatrix(), 0, new float[]{0, 0, 0, 1}, 0);
        assertEquals(0f, clip[0] / clip[3], 1e-5);
        assertEquals(0f, clip[1] / clip[3], 1e-5);
    }
}
