/*
 * Runs the view's filter once on one image file and writes the result as a PNG. main turns the
 * command-line arguments into system properties, because JUnitCore creates the test instance
 * itself and the properties are the only way to reach it. The runner named in @RunWith supplies
 * the Android classes. run then builds an activity and view, makes the surface calls itself, sets
 * the image and progress, and saves the filtered bitmap. The exit status is 0 only when the test
 * passed.
 */
package com.nordetix.filter.opengl.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;

import com.nordetix.filter.opengl.widget.FilterImageView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * Filters an image with filter 0 in a FilterImageView, under Robolectric as the Android host:
 * FilterExample INPUT OUTPUT [PROGRESS]. This class does the host's part: the activity and the
 * window's surface calls.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterExample {

    public static void main(String[] args) {
        System.setProperty("example.input", args.length > 0 ? args[0] : "");
        System.setProperty("example.output", args.length > 1 ? args[1] : "filtered.png");
        // The progress defaults to 60; a third argument that is not an integer makes
        // Integer.parseInt throw in run, which ends as a printed failure and exit status 1.
        System.setProperty("example.progress", args.length > 2 ? args[2] : "60");
        // Runs under RobolectricTestRunner because of the class's @RunWith, not under JUnit's
        // default runner.
        Result result = JUnitCore.runClasses(FilterExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getException());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String input = System.getProperty("example.input");
        String output = System.getProperty("example.output");
        int progress = Integer.parseInt(System.getProperty("example.progress"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FilterImageView view = new FilterImageView(activity, null);
        activity.setContentView(view);
        // Creation must come before the size change, and both before an image is set; the size
        // given is 640x480 in RGBA_8888.
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 640, 480);
        view.setImageBitmap(input, false);
        view.setFilterPorgress(progress);
        // The view is given the path, while getBitmapApplyFilter takes a decoded bitmap, so the
        // file is read twice.
        Bitmap source = BitmapFactory.decodeFile(input);
        Bitmap filtered = view.getBitmapApplyFilter(activity, source);
        try (FileOutputStream out = new FileOutputStream(output)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the pixels written.
            filtered.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("input " + input + ": " + source.getWidth() + "x" + source.getHeight()
                + ", EXIF turn " + FilterImageView.getImageAngle(input) + " degrees");
        System.out.println("filter 0 at progress " + progress);
        System.out.println("wrote " + output + ": " + filtered.getWidth() + "x" + filtered.getHeight());
    }
}
