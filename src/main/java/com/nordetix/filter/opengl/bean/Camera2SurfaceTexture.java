/*
 * Connects a camera device to the SurfaceTexture held by the base class. After setTexture has
 * created that texture, setupSurfaceTextureObject sizes its buffers to the preview size, wraps it
 * in a Surface, and opens a capture session over that surface and a second capture surface.
 * Session progress goes to the caller's state callback on the caller's handler. getPreviewSurface
 * returns the wrapped surface once setup has run, and null before.
 */
package com.nordetix.filter.opengl.bean;

import android.annotation.SuppressLint;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.view.Surface;

import java.util.Arrays;
import java.util.List;

@SuppressLint(
        {"InlinedApi", "NewApi"})
public class Camera2SurfaceTexture extends RCSurfaceTextureInterface {
    private CameraDevice mCameraDevice;
    private android.util.Size mPreviewSize;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private CameraCaptureSession.StateCallback mCameraCaptureSesstionStateCallback;
    private Surface mCaptureSurface;
    private Handler mCallbackHandler;
    private Surface mPreviewSurface;

    // The preview request builder is made at once from the preview template, so a device failure
    // shows up here as CameraAccessException; the other arguments are only stored for
    // setupSurfaceTextureObject.
    @SuppressLint("NewApi")
    public Camera2SurfaceTexture(CameraDevice cameraDevice, CameraCaptureSession.StateCallback cameraCaptureSesstionStateCallback, Surface captureSurface, android.util.Size previewSize, Handler callbackHandler) throws CameraAccessException {
        mCameraDevice = cameraDevice;
        mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        mCameraCaptureSesstionStateCallback = cameraCaptureSesstionStateCallback;
        mCaptureSurface = captureSurface;
        mPreviewSize = previewSize;
        mCallbackHandler = callbackHandler;
    }

    // setTexture must have run first, or getSurfaceTexture returns null. On CameraAccessException
    // the trace is printed and no session is created, but mPreviewSurface is already set.
    @Override
    public void setupSurfaceTextureObject() {
        SurfaceTexture surfaceTexture = getSurfaceTexture();
        // Frames the camera writes into this texture take the preview size, for example 1280 by
        // 720.
        surfaceTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        mPreviewSurface = new Surface(surfaceTexture);
        List<Surface> surfaceList = Arrays.asList(mPreviewSurface, mCaptureSurface);
        try {
            mCameraDevice.createCaptureSession(surfaceList, mCameraCaptureSesstionStateCallback, mCallbackHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Size getTextureSize() {
        return new Size(mPreviewSize.getWidth(), mPreviewSize.getHeight());
    }

    @Override
    public void start() {
    }

    public Surface getPreviewSurface() {
        return mPreviewSurface;
    }

}
