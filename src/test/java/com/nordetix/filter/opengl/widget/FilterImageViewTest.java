/*
 * Tests FilterImageView on a Robolectric activity whose surface is reported as created and resized
 * to 80 by 60 before each case. Photos are written as blank JPEGs with a chosen EXIF orientation,
 * shown through the view, and checked through the GL draws, uploads and a RecordingFilter. The
 * cases cover the default filter's shader and intensity, and method calls that reach both the
 * on-screen and the offscreen filters. They also cover a turned photo's swapped texture size,
 * filter rebuilds and destruction, and failures for an empty path or an undecodable file.
 */
package com.nordetix.filter.opengl.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.ExifInterface;

import com.nordetix.filter.opengl.GLRecorder;
import com.nordetix.filter.opengl.OpenGLSpecialFilter;
import com.nordetix.filter.opengl.R;
import com.nordetix.filter.opengl.RecordingFilter;
import com.nordetix.filter.opengl.utils.OpenGLUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FilterImageViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Activity activity;
    private FilterImageView view;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new FilterImageView(activity, Robolectric.buildAttributeSet().build());
        activity.setContentView(view);
        // The surface callbacks are called by hand so the view has an 80 by 60 surface before any
        // picture is set.
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 80, 60);
    }

    private String jpeg(String name, int width, int height, int orientation) throws Exception {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // Only the EXIF tag changes; the pixels keep the width and height they were written with.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file.getPath();
    }

    @Test
    public void showsAPhotoThroughFilterZeroAndAppliesItToBitmaps() throws Exception {
        view.setImageBitmap(jpeg("upright.jpg", 40, 30, ExifInterface.ORIENTATION_NORMAL), false);
        GLRecorder.Draw draw = GLRecorder.last();
        assertTrue(draw.source.endsWith(OpenGLUtils.loadRawSource(activity, R.raw.com_nordetix_filter_fragment_shader_0)));
        // The bitmap uploaded on unit 0 keeps the photo's 40 pixel width.
        assertEquals(40, GLRecorder.uploads.get(draw.units.get(0)).getWidth());
        view.setFilterPorgress(150);
        // Progress is divided by 100 and held within 0..1: 150 gives intensity 1 and -5 gives 0.
        assertEquals(1f, GLRecorder.last().get("intensity"), 0);
        view.setFilterPorgress(-5);
        assertEquals(0f, GLRecorder.last().get("intensity"), 0);
        // On a new view, a method reaches both filter 0 and the render filter on screen.
        view.invokeFilterMethod("setLomo", "setLomo", new Class<?>[]{boolean.class}, new Class<?>[]{boolean.class},
                new Object[]{true}, new Object[]{true});
        assertEquals(1f, GLRecorder.last().get("lomo"), 0);
        Bitmap input = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        Bitmap filtered = view.getBitmapApplyFilter(activity, input);
        // A new bitmap of the input's size comes back, and its draw keeps lomo on and intensity at
        // 0 from the view's settings.
        assertNotSame(input, filtered);
        assertEquals(30, filtered.getHeight());
        assertEquals(1f, GLRecorder.last().get("lomo"), 0);
        assertEquals(0f, GLRecorder.last().get("intensity"), 0);
    }

    @Test
    public void exifTurnReachesTheFilterAsATurnedTexture() throws Exception {
        RecordingFilter[] built = new RecordingFilter[2];
        // Each build moves the previous filter into built[0] and stores the new one in built[1],
        // so built[0] holds the filter just replaced.
        view.setFilter(new OpenGLSpecialFilter(() -> {
            built[0] = built[1];
            return built[1] = new RecordingFilter();
        }));
        String turned = jpeg("turned.jpg", 40, 30, ExifInterface.ORIENTATION_ROTATE_90);
        view.setImageBitmap(turned, false);
        assertEquals(90, FilterImageView.getImageAngle(turned));
        // The turn rebuilt the filter and destroyed the one it replaced.
        assertTrue(built[0].destroyed);
        RecordingFilter recording = built[1];
        // The 40 by 30 photo turned 90 degrees reaches the filter as a 30 by 40 texture, with the
        // 80 pixel view width.
        assertEquals(30, recording.textureWidth);
        assertEquals(40, recording.textureHeight);
        assertEquals(80, recording.viewWidth);
        view.setImageBitmap(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888));
        // Read again, since the new picture may have rebuilt the filter.
        recording = built[1];
        assertEquals(20, recording.textureWidth);

        view.invokeFilterMethod("setFilterProgress", "setSpecIntensity", new Class<?>[]{int.class},
                new Class<?>[]{float.class}, new Object[]{30}, new Object[]{0.3f});
        // Of the two method calls, the render-filter one with its float argument is what reaches
        // the recording filter.
        assertEquals(0.3f, recording.intensity, 0);
        // Applying to a bitmap builds another filter through the factory, which must also get
        // intensity 0.3.
        view.getBitmapApplyFilter(activity, Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888));
        assertEquals(0.3f, built[1].intensity, 1e-6);
        // Progress 70 divided by 100 gives the on-screen filter 0.7.
        view.setFilterPorgress(70);
        assertEquals(0.7f, recording.intensity, 1e-6);
        view.release();
        assertTrue(recording.destroyed);
    }

    @Test
    public void anEmptyPathOrAnUndecodableFileFails() throws Exception {
        // An empty path throws NullPointerException and text bytes throw
        // UnsupportedOperationException, while reading the angle of that text file gives 0.
        assertThrows(NullPointerException.class, () -> view.setImageBitmap("", false));
        File text = folder.newFile("notes.jpg");
        Files.write(text.toPath(), "not a picture".getBytes());
        assertThrows(UnsupportedOperationException.class, () -> view.setImageBitmap(text.getPath(), false));
        assertEquals(0, FilterImageView.getImageAngle(text.getPath()));
    }
}
