/*
 * Shows one bitmap through a GLSurfaceView whose RCFilterImageRender draws only when a render is
 * requested. Construction loads the filter at index 0 and hands its GL render filter to the
 * renderer. The image setters decode or accept a bitmap and work out a rotation from EXIF data,
 * then push bitmap, rotation and filter into the shared renderer before asking for a redraw.
 * mFilter holds the user-facing filter and its progress, and mRenderFilter is the GL-side object
 * built from it, so the two are updated together.
 */
package com.nordetix.filter.opengl.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.nordetix.filter.opengl.Filter;
import com.nordetix.filter.opengl.OpenGLFilter;
import com.nordetix.filter.opengl.filter.RenderFilterInf;
import com.nordetix.filter.opengl.renderer.RCFilterImageRender;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class FilterImageView extends GLSurfaceView {

    private RCFilterImageRender mRender;

    private int mImageAngle;

    private OpenGLFilter mFilter;
    private RenderFilterInf mRenderFilter;

    public FilterImageView(Context context,AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    private void init() {
        // The GLES 2 context has to be requested before setRenderer is called.
        setEGLContextClientVersion(2);
        mRender = new RCFilterImageRender();
        try {
            mFilter = (OpenGLFilter) Filter.getFilterByIndex(getContext(), 0);
            setRenderFilter(mFilter);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // GLSurfaceView accepts setRenderMode only after setRenderer, so these two calls keep this
        // order.
        setRenderer(mRender);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        requestRender();
    }

    public void setImageBitmap(String path ,boolean aject) throws Exception {
        if (TextUtils.isEmpty(path)) {
            throw new NullPointerException();
        }
        Bitmap map = BitmapFactory.decodeFile(path);
        if ((map == null)) {
            throw new UnsupportedOperationException(
                    "unsupport image format");
        }
        int tempA = getImageAngle(path);
        // The filter is rebuilt only when the angle differs from the previous image. For example,
        // if the old angle is 0 and the EXIF says rotate 90, needChange is true and the renderer
        // gets -90; a second 90-degree photo skips the rebuild.
        boolean needChange = !(mImageAngle == tempA);
        mImageAngle = tempA;
        setImageBitmap(map, needChange, mImageAngle);

    }

    public void setImageBitmap(Bitmap bitmap) throws Exception {
        // A Bitmap carries no EXIF data, so the angle is reset to 0, and the rebuild happens only
        // if the previous image was rotated.
        boolean needChange = !(mImageAngle == 0);
        mImageAngle = 0;
        setImageBitmap(bitmap, needChange, 0);
    }

    private void setImageBitmap(Bitmap bitmap, boolean needChange, int angle) throws Exception {
        if (bitmap == null) {
            throw new NullPointerException();
        }
        if (needChange) {
            // The rotation is passed negated, so a 90 image angle becomes -90 in the renderer.
            mRender.setRotation(-mImageAngle);
            setRenderFilter(mFilter);
        }
        mRender.setBitmap(bitmap);
        requestRender();
    }

    /**
     * Builds a new GL render filter from openglFilter and carries over its current intensity
     * before installing it, so a rebuild keeps the slider position.
     */
    private void setRenderFilter(OpenGLFilter openglFilter) throws Exception {
        mRenderFilter = openglFilter.getRenderFilter(getContext());
        mRenderFilter.setSpecIntensity(openglFilter.getRealProgress());
        mRender.setFilter(mRenderFilter);
    }

    /**
     * Clamps the input to 0..100, so 130 becomes 100 and -5 becomes 0. The renderer gets the
     * filter's real progress, not the raw slider value.
     */
    public void setFilterPorgress(int progress) {
        if (progress > 100) {
            progress = 100;
        } else if (progress < 0) {
            progress = 0;
        }
        mFilter.setFilterProgress(progress);
        mRender.setFilterProgress(mFilter.getRealProgress());
        requestRender();
    }

    public void setFilter(OpenGLFilter openglFilter) throws Exception {
        if (!(mFilter.equals(openglFilter.getFilterIndex()))) {
            mFilter = openglFilter;
            mRender.setRotation(-mImageAngle);
            setRenderFilter(mFilter);
            requestRender();
        }
    }

    /**
     * Maps the EXIF orientation to degrees. Only the three pure-rotation tags give 90, 180 or 270;
     * any other tag, a missing tag or an unreadable file gives 0.
     */
    public static int getImageAngle(String filepath) {
        int angle = 0;
        ExifInterface exifInterface;
        try {
            exifInterface = new ExifInterface(filepath);
            // If the tag is absent, it reads as 0, which falls through the switch.
            int tag = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            switch (tag) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    angle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    angle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    angle = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return angle;
    }

    public Bitmap getBitmapApplyFilter(Context context, Bitmap inputBitmap) {
        // Runs the current filter on inputBitmap through the filter object itself, not through
        // this view's renderer.
        return mFilter.filterBitmap(context, inputBitmap, false);
    }

    /**
     * Calls a named public method by reflection, first on mFilter and then on mRenderFilter, so
     * the user-facing filter and its GL copy change in step. getMethod finds only public methods,
     * and any lookup or invocation failure propagates to the caller.
     */
    public void invokeFilterMethod(String openglMehtodName, String basicMehtodName, Class<?>[] openglParamArray,
                                   Class<?>[] basicParamArray, Object[] openglArgusArray, Object[] basicArgusArray) throws IllegalAccessException,
            IllegalArgumentException, InvocationTargetException, NoSuchMethodException {
        mFilter.getClass().getMethod(openglMehtodName, openglParamArray).invoke(mFilter, openglArgusArray);
        mRenderFilter.getClass().getMethod(basicMehtodName, basicParamArray).invoke(mRenderFilter, basicArgusArray);
        requestRender();
    }

    public void release() {
        if (mRender != null) {
            mRender.destroy();
            requestRender();
        }
    }

}
