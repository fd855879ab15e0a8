package com.nordetix.filter.opengl.widget;

import static com.nordetix.filter.opengl.RecordingFilter.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.ExifInterface;

import com.nordetix.filter.opengl.OpenGLFilter;
import com.nordetix.filter.opengl.OpenGLSpecialFilter;
import com.nordetix.filter.opengl.RecordingFilter;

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
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 80, 60);
    }

    private String jpeg(String name, int width, int height, int orientation) throws Exception {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file.getPath();
    }

    @Test
    public void showsAPhotoThroughFilterZeroAndAppliesItToBitmaps() throws Exception {
        assertEquals(0, ((OpenGLFilter) field(view, "mFilter")).getFilterIndex());
        view.setImageBitmap(jpeg("upright.jpg", 40, 30, ExifInterface.ORIENTATION_NORMAL), false);
        view.setFilterPorgress(150);
        assertEquals(100, ((OpenGLFilter) field(view, "mFilter")).getFilterProgress());
        view.setFilterPorgress(-5);
        assertEquals(0, ((OpenGLFilter) field(view, "mFilter")).getFilterProgress());
        Bitmap filtered = view.getBitmapApplyFilter(activity, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        assertEquals(40, filtered.getWidth());
        assertEquals(30, filtered.getHeight());
    }

    @Test
    public void exifTurnReachesTheFilterAsATurnedTexture() throws Exception {
        RecordingFilter[] built = new RecordingFilter[2];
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
        assertEquals(30, recording.textureWidth);
        assertEquals(40, recording.textureHeight);
        assertEquals(80, recording.viewWidth);
        view.setImageBitmap(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888));
        recording = built[1];
        assertEquals(20, recording.textureWidth);

        view.invokeFilterMethod("setFilterProgress", "setSpecIntensity", new Class<?>[]{int.class},
                new Class<?>[]{float.class}, new Object[]{30}, new Object[]{0.3f});
        assertEquals(30, ((OpenGLFilter) field(view, "mFilter")).getFilterProgress());
        assertEquals(0.3f, recording.intensity, 0);
        view.setFilterPorgress(70);
        assertEquals(0.7f, recording.intensity, 1e-6);
        view.release();
        assertTrue(recording.destroyed);
    }

    @Test
    public void anEmptyPathOrAnUndecodableFileFails() throws Exception {
        assertThrows(NullPointerException.class, () -> view.setImageBitmap("", false));
        File text = folder.newFile("notes.jpg");
        Files.write(text.toPath(), "not a picture".getBytes());
        assertThrows(UnsupportedOperationException.class, () -> view.setImageBitmap(text.getPath(), false));
        assertEquals(0, FilterImageView.getImageAngle(text.getPath()));
    }
}
