/*
 * Robolectric tests for OpenGLImageView and RCSurfaceTextureFilterRender, covering bitmap and
 * camera modes. Each test builds the view in setUp, wires listeners that append strings to a
 * shared events list, drives the surface callbacks by hand, and then drains the main looper so
 * posted work runs before anything is checked. RecordingFilter exposes the sizes, intensity, draws
 * and destroyed flag a filter was given, and GLRecorder exposes the viewports, framebuffers and
 * deleted textures of each pass. Camera tests open fake devices through the shadowed CameraManager
 * and wrap them in Camera2SurfaceTexture objects that report to the same events list.
 */
package com.nordetix.filter.opengl.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.View;

import com.nordetix.filter.opengl.GLRecorder;
import com.nordetix.filter.opengl.OpenGLFilter;
import com.nordetix.filter.opengl.OpenGLSpecialFilter;
import com.nordetix.filter.opengl.RecordingFilter;
import com.nordetix.filter.opengl.bean.Camera2SurfaceTexture;
import com.nordetix.filter.opengl.renderer.RCSurfaceTextureFilterRender;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OpenGLImageViewTest {
    private Activity activity;
    private OpenGLImageView view;
    /**
     * Ordered log shared by the error, filter-added and capture-session callbacks; tests compare
     * it as a string or search it for one entry.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * One-slot array so the getBitmap lambda can store its result in a field it cannot reassign.
     */
    private final Bitmap[] captured = new Bitmap[1];

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new OpenGLImageView(activity);
        activity.setContentView(view);
        // Errors are logged as "error <code>", so a test can look for an exact code.
        view.setOnErrorListener(code -> events.add("error " + code));
        view.setOnFilterAddedListener(new OpenGLImageView.OnFilterAddedListener() {
            @Override
            public void onFilterAddStart(OpenGLFilter filter) {
                events.add("start " + filter.getFilterIndex());
            }

            @Override
            public void onFilterAdded(OpenGLFilter filter) {
                events.add("added " + filter.getFilterIndex());
            }
        });
    }

    /**
     * Runs every task queued on the main looper, so posted listener calls, camera opens and
     * session setup happen before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void capture() {
        view.getBitmap(bitmap -> captured[0] = bitmap);
    }

    @Test
    public void imageModeDrawsAddsReplacesCropsAndCaptures() throws Exception {
        // The window reports its surface before there is a renderer; setBitmap replays it.
        view.surfaceChanged(view.getHolder(), 0, 80, 60);
        view.measure(View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        // The bitmap's odd width of 41 is chosen so that cropping it in half must round.
        view.setBitmap(Bitmap.createBitmap(41, 30, Bitmap.Config.ARGB_8888));
        RecordingFilter first = new RecordingFilter();
        view.addFilter(new OpenGLSpecialFilter(first));
        idle();
        // Both callbacks must fire, start before added, and the filter's index is expected to be
        // -1 at that point.
        assertEquals("[start -1, added -1]", events.toString());
        assertEquals(80, first.viewWidth);
        assertEquals(41, first.textureWidth);

        // Progress is taken on a 0 to 100 scale: 50 reaches the filter as 0.5.
        view.setFilterProgress(50);
        assertEquals(0.5f, first.intensity, 1e-6);
        // This overload sets the intensity of the filter at index 0 directly, as a fraction.
        view.setFilterProgress(0, 0.7f);
        assertEquals(0.7f, first.intensity, 1e-6);
        view.setCropRectF(new RectF(0, 0, 0.5f, 1));
        view.requestRender();
        // The left half of 41 pixels is 20.5 and is expected to round up to 21, while the height
        // of 30 is unchanged.
        assertEquals(21, first.textureWidth);
        assertEquals(30, first.textureHeight);
        // The right half of the odd width stays inside the bitmap; an empty rect is ignored.
        view.setCropRectF(new RectF(0.5f, 0, 1, 1));
        view.requestRender();
        // 41 minus the 21 pixels of the left half leaves 20, so the right half does not run past
        // the bitmap's edge.
        assertEquals(20, first.textureWidth);
        view.setCropRectF(new RectF(0.5f, 0, 0.5f, 1));
        view.requestRender();
        // A zero-width rect keeps the previous crop, so the width stays 20.
        assertEquals(20, first.textureWidth);

        RecordingFilter second = new RecordingFilter();
        view.replaceFilters(new OpenGLSpecialFilter(second));
        // Replacing the filters destroys the old one and hands the new one the current cropped
        // size.
        assertTrue(first.destroyed);
        assertEquals(20, second.textureWidth);
        capture();
        // The captured bitmap has the view's size, 80 by 60, not the bitmap's or the crop's size.
        assertEquals(80, captured[0].getWidth());
        assertEquals(60, captured[0].getHeight());
        view.release();
        assertTrue(second.destroyed);
    }

    /**
     * Registers a fake camera under this id, opens it with a main-looper handler, and idles so
     * onOpened can store the device; the result is null if the camera never opens.
     */
    private CameraDevice openCamera(String id) {
        CameraManager manager = activity.getSystemService(CameraManager.class);
        shadowOf(manager).addCamera(id, ShadowCameraCharacteristics.newCameraCharacteristics());
        CameraDevice[] device = new CameraDevice[1];
        try {
            manager.openCamera(id, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    device[0] = camera;
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                }
            }, new Handler(Looper.getMainLooper()));
        } catch (CameraAccessException e) {
            // Turns the checked exception into a test failure.
            throw new AssertionError(e);
        }
        idle();
        return device[0];
    }

    /**
     * Session outcomes go into the same events list as the view's own callbacks.
     */
    private CameraCaptureSession.StateCallback sessionCallback() {
        return new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession session) {
                events.add("configured");
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession session) {
                events.add("failed");
            }
        };
    }

    private Camera2SurfaceTexture cameraTexture(String id) throws CameraAccessException {
        // Every camera texture here is 640 by 480 and reports on the main looper.
        return new Camera2SurfaceTexture(openCamera(id), sessionCallback(), new Surface(new SurfaceTexture(0)),
                new Size(640, 480), new Handler(Looper.getMainLooper()));
    }

    @Test
    public void cameraModeConfiguresTheSessionCropsTurnsAndCaptures() throws Exception {
        // The crop is set before any camera exists, so the view must keep it and apply it later.
        view.setCropRectF(new RectF(0, 0, 0.5f, 1));
        Camera2SurfaceTexture texture = cameraTexture("0");
        view.setRCSurfaceTexture(texture, 90);
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), 0, 120, 160);
        RecordingFilter filter = new RecordingFilter();
        view.addFilter(new OpenGLSpecialFilter(filter));
        idle();
        assertTrue(events.contains("configured"));
        assertNotNull(texture.getPreviewSurface());
        // Half of 640x480, turned a quarter.
        assertEquals(480, filter.textureWidth);
        assertEquals(320, filter.textureHeight);
        assertEquals(120, filter.viewWidth);
        capture();
        assertEquals(120, captured[0].getWidth());
        assertEquals(160, captured[0].getHeight());
    }

    @Test
    public void aCameraThatWillNotStartReportsAnError() throws Exception {
        Camera2SurfaceTexture failing = new Camera2SurfaceTexture(openCamera("0"), sessionCallback(),
                new Surface(new SurfaceTexture(0)), new Size(640, 480), new Handler(Looper.getMainLooper())) {
            @Override
            public void start() {
                throw new IllegalStateException("no preview");
            }
        };
        // The window reports its surface before there is a renderer; setRCSurfaceTexture replays it.
        view.surfaceChanged(view.getHolder(), 0, 120, 160);
        view.setRCSurfaceTexture(failing, 0);
        idle();
        // The exception from start surfaces as error code 1000000 instead of escaping from the
        // test.
        assertTrue(events.contains("error 1000000"));
    }

    @Test
    public void framePreparedFiresOnceASurfaceTextureIsSetUpAndHasAFrame() throws Exception {
        int[] prepared = new int[1];
        Camera2SurfaceTexture texture = cameraTexture("0");
        RCSurfaceTextureFilterRender render = new RCSurfaceTextureFilterRender(texture);
        render.setOnFramePreparedListener(() -> prepared[0]++);
        render.onSurfaceCreated(null, null);
        render.onSurfaceChanged(null, 10, 10);
        render.onFrameAvailable(texture.getSurfaceTexture());
        render.onFrameAvailable(texture.getSurfaceTexture());
        // A second frame from the same texture does not fire the listener again.
        assertEquals(1, prepared[0]);
        Camera2SurfaceTexture next = cameraTexture("1");
        render.setSurfaceTextureObject(next);
        render.onDrawFrame(null);
        // Swapping in a new texture and drawing does not fire the listener by itself; a frame from
        // the new texture is needed.
        assertEquals(1, prepared[0]);
        render.onFrameAvailable(next.getSurfaceTexture());
        assertEquals(2, prepared[0]);
        // A frame that comes while the camera starts counts too.
        RCSurfaceTextureFilterRender early = new RCSurfaceTextureFilterRender(cameraTexture("2"));
        early.setOnFramePreparedListener(() -> prepared[0]++);
        // This frame comes before onSurfaceCreated, yet the listener is expected to fire once the
        // surface is created.
        early.onFrameAvailable(null);
        early.onSurfaceCreated(null, null);
        assertEquals(3, prepared[0]);
    }

    @Test
    public void theCameraIsDrawnIntoABufferOfItsOwnSizeThatTheFiltersRead() throws Exception {
        RCSurfaceTextureFilterRender render = new RCSurfaceTextureFilterRender(cameraTexture("0"));
        RecordingFilter filter = new RecordingFilter();
        render.addFilter(filter);
        render.onSurfaceCreated(null, null);
        render.onSurfaceChanged(null, 120, 160);
        // Clears what was recorded during setup so index 0 is this frame's first draw.
        GLRecorder.clear();
        render.onDrawFrame(null);
        GLRecorder.Draw camera = GLRecorder.draws.get(0);
        // Maps the camera pass's framebuffer to the texture it renders into.
        int frame = GLRecorder.framebufferTextures.get(camera.framebuffer);
        // The camera pass fills a 640 by 480 buffer, not the 120 by 160 surface.
        assertArrayEquals(new int[]{0, 0, 640, 480}, camera.viewport);
        // The filter reads the texture that the camera pass drew into.
        assertEquals(frame, (int) filter.draws.get(0));
        // A smaller camera: the buffer and the filters follow, and the old buffer's texture is deleted.
        render.setSurfaceTextureObject(new Camera2SurfaceTexture(openCamera("1"), sessionCallback(),
                new Surface(new SurfaceTexture(0)), new Size(320, 240), new Handler(Looper.getMainLooper())));
        render.onDrawFrame(null);
        // After a 320 by 240 camera, the camera pass at draw index 2, right after the first
        // frame's two draws, uses the smaller viewport.
        assertArrayEquals(new int[]{0, 0, 320, 240}, GLRecorder.draws.get(2).viewport);
        assertEquals(320, filter.textureWidth);
        // The buffer's old texture is expected among the deleted textures once the size changes.
        assertTrue(GLRecorder.deletedTextures.contains(frame));
    }
}
