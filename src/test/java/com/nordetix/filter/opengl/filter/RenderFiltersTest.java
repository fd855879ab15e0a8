/*
 * Tests render filters against the GL calls recorded while they draw. drawOnce draws a filter and
 * returns a recorded draw with its uniforms, texture units, framebuffer and program, while
 * GLRecorder also lists every draw, uploaded bitmaps, framebuffer textures and deleted programs
 * and textures. The cases follow the built-in two-pass blurs and the unsharpen mix through their
 * intermediate framebuffers, and check uniforms of filters used alone. They also drive a sprite
 * blend and its animation thread through to teardown, and check the reset of texture mappings, the
 * replacement of named textures, rotated and cropped texture coordinates and the projection,
 * camera and model product.
 */
package com.nordetix.filter.opengl.filter;

import static com.nordetix.filter.opengl.GLRecorder.drawOnce;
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

import com.nordetix.filter.opengl.BuiltInFilterGroup;
import com.nordetix.filter.opengl.GLRecorder;
import com.nordetix.filter.opengl.RecordingFilter;
import com.nordetix.filter.opengl.bean.TextureMapping;
import com.nordetix.filter.opengl.utils.FilterUtils;
import com.nordetix.filter.opengl.utils.MatrixState;
import com.nordetix.filter.opengl.utils.OpenGLUtils;
import com.nordetix.filter.opengl.utils.TextureRotationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RenderFiltersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void builtInBlursDrawAcrossIntoABufferThenDown() {
        FilterUtils utils = new FilterUtils();
        RenderFilterGroupInf box = utils.getBuiltInFilterGroup(context, BuiltInFilterGroup.BOX_BLUR);
        RenderFilterGroupInf gaussian = utils.getBuiltInFilterGroup(context, BuiltInFilterGroup.GAUSSIAN_BLUR);
        assertTrue(box instanceof BoxBlurFilter);
        assertTrue(gaussian instanceof GaussianBlurFilter);
        for (RenderFilterGroupInf blur : new RenderFilterGroupInf[]{box, gaussian}) {
            drawOnce(blur);
            // Each blur must make exactly two draws, and the count is checked afresh for each
            // filter in the loop.
            assertEquals(2, GLRecorder.draws.size());
            GLRecorder.Draw across = GLRecorder.draws.get(0), down = GLRecorder.draws.get(1);
            // One texel of the 64 by 48 size the draws run at, the same size the ripple resolution
            // shows below: the first pass steps 1/64 across, the second 1/48 down.
            assertEquals(1 / 64f, across.get("texelWidthOffset"), 1e-6);
            assertEquals(0f, across.get("texelHeightOffset"), 0);
            assertEquals(0f, down.get("texelWidthOffset"), 0);
            assertEquals(1 / 48f, down.get("texelHeightOffset"), 1e-6);
            // The first pass samples the source, texture 1, on unit 0 and draws into a
            // framebuffer; the second samples that framebuffer's texture and draws to framebuffer
            // 0.
            assertEquals(1, (int) across.units.get(0));
            assertEquals(GLRecorder.framebufferTextures.get(across.framebuffer), down.units.get(0));
            assertEquals(0, down.framebuffer);
        }
        // Unsharpen blurs the picture in two passes, then mixes the blur with the source onto the target.
        RenderFilterGroupInf unsharpen = utils.getBuiltInFilterGroup(context, BuiltInFilterGroup.UNSHARPEN);
        assertTrue(unsharpen.getFilters().get(0) instanceof GaussianBlurFilter);
        unsharpen.setSpecIntensity(0.7f);
        drawOnce(unsharpen);
        // Two blur passes plus the mix; the mix samples the second blur draw's framebuffer texture
        // on unit 0 and the source, texture 1, as inputImageTexture2.
        assertEquals(3, GLRecorder.draws.size());
        GLRecorder.Draw mix = GLRecorder.last();
        assertEquals(0, mix.framebuffer);
        assertEquals(GLRecorder.framebufferTextures.get(GLRecorder.draws.get(1).framebuffer), mix.units.get(0));
        assertEquals(1, mix.texture("inputImageTexture2"));
        assertEquals(0.7f, mix.get("intensity"), 1e-6);
    }

    @Test
    public void renderFiltersUsedDirectlyDraw() throws Exception {
        BilateralFilter bilateral = new BilateralFilter(context);
        // The intensity reaches the bilateral shader unchanged as distanceNormalizationFactor, and
        // the fragment source must end with the raw resource looked up by its name.
        bilateral.setSpecIntensity(4);
        GLRecorder.Draw draw = drawOnce(bilateral);
        assertTrue(draw.source.endsWith(OpenGLUtils.loadRawSource(context, context.getResources().getIdentifier(
                "com_nordetix_filter_fragment_shader_bilateral", "raw", context.getPackageName()))));
        assertEquals(4f, draw.get("distanceNormalizationFactor"), 0);
        // Ripple gets the 64 by 48 draw size as its resolution uniform, and the water wave draws
        // with a wave height of 1 by default.
        assertArrayEquals(new float[]{64, 48}, drawOnce(new RippleFilter()).uniforms.get("resolution"), 0);
        assertEquals(1f, drawOnce(new WaterWaveFilter()).get("waveHeight"), 0);
        // Built from two shader pairs, the sampling filter makes two draws in one drawOnce.
        drawOnce(new TextureSamplingFilter(AbsOpenGLImageFilter.NO_FILTER_VERTEX_SHADER, AbsOpenGLImageFilter.NO_FILTER_FRAGMENT_SHADER,
                AbsOpenGLImageFilter.NO_FILTER_VERTEX_SHADER, AbsOpenGLImageFilter.NO_FILTER_FRAGMENT_SHADER));
        assertEquals(2, GLRecorder.draws.size());
    }

    @Test
    public void animatedBlendUploadsSpritesOnFirstDrawAndMovesThem() throws Exception {
        AnimationBlendFilter filter = new AnimationBlendFilter(context, AbsOpenGLImageFilter.NO_FILTER_FRAGMENT_SHADER);
        filter.setBlendCount(3);
        Bitmap sprite = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        filter.setBlendBitmap(sprite, sprite);
        // Three sprites are drawn offscreen; the blend then reads that buffer on unit 2.
        GLRecorder.Draw blend = drawOnce(filter);
        List<GLRecorder.Draw> draws = GLRecorder.draws;
        // Three sprite draws plus the blend; each sprite draw reads the uploaded sprite on unit 0,
        // and all three target the first one's framebuffer.
        assertEquals(4, draws.size());
        for (GLRecorder.Draw draw : draws.subList(0, 3)) {
            assertSame(sprite, GLRecorder.uploads.get(draw.units.get(0)));
            assertEquals(draws.get(0).framebuffer, draw.framebuffer);
        }
        // The blend reads that shared framebuffer's texture as inputImageTexture2 and draws to
        // framebuffer 0.
        assertEquals(GLRecorder.framebufferTextures.get(draws.get(0).framebuffer), (Integer) blend.texture("inputImageTexture2"));
        assertEquals(0, blend.framebuffer);

        // Reads private state by reflection: the first blend info's vertical offset before the
        // animation starts.
        Object[] infos = (Object[]) field(filter, "mBlendInfos");
        float before = (float) field(infos[0], "blendTranslateY");
        filter.startAnimation();
        // Polls every 10 ms for up to 200 rounds, about two seconds, until the animation thread
        // has moved the first sprite.
        for (int i = 0; i < 200 && before == (float) field(infos[0], "blendTranslateY"); i++) {
            Thread.sleep(10);
        }
        assertNotEquals(before, (float) field(infos[0], "blendTranslateY"), 0);
        // Destroying ends the animation and releases the sprites' program, buffer and multiply texture.
        filter.destroy();
        Thread animation = (Thread) field(filter, "mAnimationThread");
        // Waits up to one second for the animation thread to end after destroy.
        animation.join(1000);
        assertFalse(animation.isAlive());
        // The sprite program, the blend's framebuffer texture and the sprite draws' multiply
        // texture must all be deleted.
        assertTrue(GLRecorder.deletedPrograms.contains(draws.get(0).program));
        assertTrue(GLRecorder.deletedTextures.contains(blend.texture("inputImageTexture2")));
        assertTrue(GLRecorder.deletedTextures.contains(draws.get(0).texture("inputImageTexture2")));
    }

    @Test
    public void clearedMappingsLeaveTheFullQuad() {
        RecordingFilter filter = new RecordingFilter();
        // A mapping whose vertices span only 0..1 on both axes, a quarter of the full quad, used
        // by the first draw.
        filter.addVertextAndTextureCoordinate(new TextureMapping(new float[]{0, 0, 1, 0, 0, 1, 1, 1}, TextureRotationUtil.TEXTURE_NO_ROTATION));
        filter.onDraw(1);
        filter.clearTextureMappings();
        filter.onDraw(1);
        float[] cube = new float[8];
        // The stored buffer is the one the draw used, so its position goes back to 0 before its
        // eight floats are read.
        filter.cubes.get(1).position(0);
        filter.cubes.get(1).get(cube);
        // With the mappings cleared, the second draw falls back to the full -1..1 quad.
        assertArrayEquals(new float[]{-1, -1, 1, -1, -1, 1, 1, 1}, cube, 0);
    }

    @Test
    public void freedomTexturesReplaceEachOtherAndLeaveUnitsZeroAndTwo() {
        FreedomFilter filter = new FreedomFilter(AbsOpenGLImageFilter.NO_FILTER_VERTEX_SHADER, AbsOpenGLImageFilter.NO_FILTER_FRAGMENT_SHADER);
        Bitmap first = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), second = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        filter.setTexture(new String[]{"a", "b"}, new Bitmap[]{first, first});
        // The second call replaces the first: "a" is gone from the uniforms and both textures of
        // the first call are deleted, although they came from one bitmap.
        filter.setTexture(new String[]{"c"}, new Bitmap[]{second});
        GLRecorder.Draw draw = drawOnce(filter);
        assertFalse(draw.uniforms.containsKey("a"));
        assertEquals(2, GLRecorder.deletedTextures.size());
        // The sampler "c" must sit on a unit other than 0 and 2, and the texture on it must hold
        // the second bitmap.
        int unit = (int) draw.get("c");
        assertTrue(unit != 0 && unit != 2);
        assertSame(second, GLRecorder.uploads.get(draw.texture("c")));
        filter.destroy();
        // destroy also deletes the texture uploaded for "c".
        assertTrue(GLRecorder.deletedTextures.contains(draw.texture("c")));
    }

    @Test
    public void textureCoordinatesTurnCounterclockwiseAndCrop() {
        RectF whole = new RectF(0, 0, 1, 1);
        // With the whole picture selected, angle 0 gives the unrotated coordinates.
        assertArrayEquals(TextureRotationUtil.TEXTURE_NO_ROTATION, TextureRotationUtil.getImageCoordinateRotation(0, whole), 0);
        // Turned a quarter counterclockwise, the bottom-left corner shows the picture's top-left.
        assertArrayEquals(new float[]{0, 0, 0, 1, 1, 0, 1, 1}, TextureRotationUtil.getImageCoordinateRotation(90, whole), 0);
        // At 180 and 270 degrees the corners keep turning a quarter counterclockwise each.
        assertArrayEquals(new float[]{1, 0, 0, 0, 1, 1, 0, 1}, TextureRotationUtil.getImageCoordinateRotation(180, whole), 0);
        assertArrayEquals(new float[]{1, 1, 1, 0, 0, 1, 0, 0}, TextureRotationUtil.getImageCoordinateRotation(270, whole), 0);
        // Cropping maps x into 0.25..0.75 and y into 0..0.5, so corners at y 1 take 0.5 and those
        // at y 0 take 0.
        assertArrayEquals(new float[]{0.25f, 0.5f, 0.75f, 0.5f, 0.25f, 0, 0.75f, 0},
                TextureRotationUtil.getImageCoordinateRotation(0, new RectF(0.25f, 0, 0.75f, 0.5f)), 0);
    }

    @Test
    public void finalMatrixIsProjectionCameraAndModel() {
        MatrixState state = new MatrixState();
        state.setInitStack();
        // Camera at z = 1 looking at the origin with y up; the frustum is 4 wide and 2 high, with
        // near plane 1 and far plane 4.
        state.setCamera(0, 0, 1f, 0f, 0f, 0f, 0f, 1.0f, 0.0f);
        state.setProjectFrustum(-2, 2, -1, 1, 1, 4);
        state.pushMatrix();
        state.translate(1, 0.5f, 0);
        state.rotate(90, 0, 0, 1);
        // The model point (0.5, 0) turns to (0, 0.5), moves to (1, 1), and lies on the near plane.
        float[] clip = new float[4];
        // The point sits at eye depth -1, so x 1 times 2·1/4 gives 0.5 and y 1 times 2·1/2 gives
        // 1, each divided by w = 1.
        android.opengl.Matrix.multiplyMV(clip, 0, state.getFinalMatrix(), 0, new float[]{0.5f, 0, 0, 1}, 0);
        assertEquals(0.5f, clip[0] / clip[3], 1e-5);
        assertEquals(1f, clip[1] / clip[3], 1e-5);
        // Popping restores the model matrix saved by pushMatrix, so the origin lands at the centre
        // again.
        state.popMatrix();
        android.opengl.Matrix.multiplyMV(clip, 0, state.getFinalMatrix(), 0, new float[]{0, 0, 0, 1}, 0);
        assertEquals(0f, clip[0] / clip[3], 1e-5);
        assertEquals(0f, clip[1] / clip[3], 1e-5);
    }
}
