/*
 * Turns frames from an RCSurfaceTextureInterface source into filtered output on a GL thread. Each
 * onDrawFrame first runs queued tasks. It then copies the latest external frame through a small
 * shader into an offscreen framebuffer sized to the crop rect, with width and height swapped at 90
 * or 270 degrees. Each filter then draws from that framebuffer's texture at the view size, and
 * after-draw tasks run last. Most setters only queue Runnables, so their GL work happens inside
 * onDrawFrame, and a score shared with onFrameAvailable under mFrameLock reports, through
 * OnFramePreparedListener, when the source is set up and its first frame has come.
 */
package com.nordetix.filter.opengl.renderer;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.nordetix.filter.opengl.bean.OnFramePreparedListener;
import com.nordetix.filter.opengl.bean.RCSurfaceTextureInterface;
import com.nordetix.filter.opengl.bean.Size;
import com.nordetix.filter.opengl.filter.RenderFilterGroupInf;
import com.nordetix.filter.opengl.filter.RenderFilterInf;
import com.nordetix.filter.opengl.utils.OpenGLUtils;
import com.nordetix.filter.opengl.utils.TextureRotationUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class RCSurfaceTextureFilterRender implements RCOpenGLSurfaceTextureRenderer, SurfaceTexture.OnFrameAvailableListener {
    /**
     * The frame-prepared listener fires only when this score equals exactly 2. Setting up the
     * surface texture (onSurfaceCreated, or the setSurfaceTextureObject task) adds 1, and
     * onFrameAvailable adds 1 for the first frame after
     * mIsFrameAvailable is reset to false. Because the check is for equality, any further
     * increment will not fire the listener again.
     */
    private static final int SURFACE_PREPARED_COMPLETE = 2;
    /**
     * Texture target of the OES_EGL_image_external extension; the texture handed to the source is
     * bound to it because the fragment shader samples it as samplerExternalOES.
     */
    private static int GL_TEXTURE_EXTERNAL_OES = 0x8D65;
    /**
     * The position is multiplied on the right by uMVPMatrix, which onDrawToBuffer sets to
     * identity, and each texture coordinate is mapped through uSTMatrix, the transform the
     * SurfaceTexture reports for its current image.
     */
    private final String mBufferVertexShader = "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "  gl_Position = aPosition*uMVPMatrix;\n" +
            "  vTextureCoord =(uSTMatrix * aTextureCoord).xy;\n" +
            "}\n";
    /**
     * Copies the external texel unchanged; the extension directive has to come before any other
     * token for samplerExternalOES to compile.
     */
    private final String mBufferFragmentShader = "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";
    /**
     * Full-viewport quad in clip space, two floats per vertex, in triangle-strip order:
     * bottom-left, bottom-right, top-left, top-right.
     */
    private final float CUBE[] = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };
    /**
     * Direct, native-order copies of CUBE and of the texture coordinates, as glVertexAttribPointer
     * needs; both are rewound to position 0 before each draw.
     */
    private FloatBuffer mCubeBuffer;
    private FloatBuffer mImageBufferBuffer;
    /**
     * GL name of the external texture the source writes into; mTexture is the SurfaceTexture
     * obtained for it.
     */
    private int mSurfaceTexture = OpenGLUtils.NO_TEXTURE;
    private SurfaceTexture mTexture;
    /**
     * Filled by getTransformMatrix after each updateTexImage and uploaded as uSTMatrix; all zeros
     * until the first image is latched.
     */
    private float mSTMatrix[] = new float[16];
    private float mMVPMatrix[] = new float[16];
    private int mProgramBuffer;
    private int muMVPMatrixHandleBuffer;
    private int mPositionLocationBuffer;
    private int mInputTextureCoordinateLoationBuffer;
    private int mInputTextureLocationBuffer;
    private int mTextureMatrixLocationBuffer;
    private static final int NO_BUFFER = -1;
    /**
     * Offscreen framebuffer and its color texture, with NO_BUFFER meaning none built; every filter
     * reads mFrameTexture as its source.
     */
    private int mFrameBuffer = NO_BUFFER;
    private int mFrameTexture = NO_BUFFER;
    /**
     * Set by onFrameAvailable; onDrawToBuffer latches a new image only while it is true.
     */
    private Boolean mIsFrameAvailable = false;
    /**
     * Guards mIsFrameAvailable and mSurfacePreparedScore; the flag's own Boolean changes on each
     * assignment, so it cannot serve as the lock.
     */
    private final Object mFrameLock = new Object();
    /**
     * Filters in the order they were added, which is the index setFilterProgressByAddIndex uses;
     * the constructor wraps it as a synchronized list.
     */
    private List<RenderFilterInf> mFilters = new ArrayList<>();
    /**
     * Work queued from any thread and run on the GL thread at the start or the end of onDrawFrame;
     * each queue is used as its own lock.
     */
    private Queue<Runnable> mTaskRunOnDraw = new LinkedList<>();
    private Queue<Runnable> mTaskRunAfterDraw = new LinkedList<>();
    /**
     * Rotation in degrees, made non-negative by setAngle; 90 and 270 swap the framebuffer's width
     * and height.
     */
    private float mAngle;
    /**
     * Source size read from the surface texture object and replaced when the source changes; the
     * crop rect scales it.
     */
    private Size mSurfaceTextureSize;
    /**
     * View size from onSurfaceChanged, used as the filters' viewport and as the capture area.
     */
    private int mWidth;
    private int mHeight;
    private RCSurfaceTextureInterface mSurfaceTextureObject;
    private OnFramePreparedListener mFramePreparedListener;
    /**
     * Reset to 0 only when the source is replaced.
     */
    private int mSurfacePreparedScore = 0;
    /**
     * Crop in normalized texture units; the default keeps the whole frame.
     */
    private RectF mClipRectF = new RectF(0, 0, 1.0f, 1.0f);
    private RCOpenGLRenderer.OnErrorListener mErrorListener;

    /**
     * The source's texture size is read here, so the object must report it before any GL setup;
     * the GL texture itself waits for onSurfaceCreated.
     */
    public RCSurfaceTextureFilterRender(RCSurfaceTextureInterface surfaceTextureObject) {
        mFilters = Collections.synchronizedList(mFilters);
        initSurfaceTextureObject(surfaceTextureObject);
    }

    /**
     * Installs the source and its size and clears the frame flag, so the next onFrameAvailable
     * counts toward the prepared score again.
     */
    private void initSurfaceTextureObject(RCSurfaceTextureInterface surfaceTextureObject) {
        mSurfaceTextureObject = surfaceTextureObject;
        mSurfaceTextureSize = mSurfaceTextureObject.getTextureSize();
        synchronized (mFrameLock) {
            mIsFrameAvailable = false;
        }
    }

    /**
     * The switch runs at the next draw on the GL thread. Score trace: reset to 0, the new texture
     * adds 1, and the new source's first frame adds 1, reaching 2 and firing the prepared listener
     * again.
     */
    @Override
    public void setSurfaceTextureObject(final RCSurfaceTextureInterface surfaceTextureObejct) throws IOException {
        addTaskRunOnDraw(new Runnable() {
            @Override
            public void run() {
                // 1.删除原来的mSurfaceTexture
                if (mSurfaceTexture != OpenGLUtils.NO_TEXTURE) {
                    OpenGLUtils.deleteTexture(mSurfaceTexture);
                    mSurfaceTexture = OpenGLUtils.NO_TEXTURE;
                }
                // 2.移除mTexture的帧监听
                mTexture.setOnFrameAvailableListener(null);
                // 3.更改mSurfacePreparedScore
                mSurfacePreparedScore = 0;
                // 4.初始化surfaceTextureObject相关设置
                initSurfaceTextureObject(surfaceTextureObejct);
                // 5.重新生成mSurfaceTexture
                initSurfaceTextureObject();
                // 6.更改mSurfacePreparedScore
                synchronized (mFrameLock) {
                    mSurfacePreparedScore += 1;
                    // 再次调用调用返回onFramePrepared
                    invokeFramePreparedListener();
                }
                // The framebuffer and the filters follow the new texture size.
                setCropRect(mClipRectF);
            }
        });
    }

    /**
     * Every caller holds mFrameLock, so the check sees a consistent count; the listener runs on
     * whichever thread raised the score, the GL thread or the frame-callback thread.
     */
    private void invokeFramePreparedListener() {
        if (mSurfacePreparedScore == SURFACE_PREPARED_COMPLETE && mFramePreparedListener != null) {
            mFramePreparedListener.onFramePrepared();
        }
    }

    /**
     * Four bytes per float in native order, because GL reads the buffer's raw bytes.
     */
    private void initBufferVertex() {
        mCubeBuffer = ByteBuffer.allocateDirect(CUBE.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mCubeBuffer.put(CUBE).position(0);
    }

    /**
     * Same layout as initBufferVertex, for texture coordinates; a new buffer replaces the old one
     * whenever the crop or angle is re-applied.
     */
    private void initBufferImageCoordinate(float cube[]) {
        mImageBufferBuffer = ByteBuffer.allocateDirect(cube.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mImageBufferBuffer.put(cube).position(0);
    }

    /**
     * Queued because init needs a current GL context. After adding, any filter not yet inited is
     * inited, then every filter is told the cropped texture size and the view size, so a late
     * filter matches the rest.
     */
    @Override
    public void addFilter(final RenderFilterInf filter) {
        addTaskRunOnDraw(new Runnable() {
            @Override
            public void run() {
                mFilters.add(filter);
                for (RenderFilterInf f : mFilters) {
                    if (!f.isInited()) {
                        f.init();
                    }
                }
                changeFilterTextureSize();
                changeFilterViewPort(mWidth, mHeight);
            }
        });
    }

    /**
     * Same steps as addFilter, then the listener is called on the GL thread once the filter is
     * ready; a null listener would throw there.
     */
    @Override
    public void addFilter(final RenderFilterInf filter, final RCOpenGLRenderer.OnFilterAddedListener listener) {
        addTaskRunOnDraw(new Runnable() {
            @Override
            public void run() {
                mFilters.add(filter);
                for (RenderFilterInf f : mFilters) {
                    if (!f.isInited()) {
                        f.init();
                    }
                }
                changeFilterTextureSize();
                changeFilterViewPort(mWidth, mHeight);
                listener.onFilterAdded();
            }
        });
    }

    /**
     * Queued so each filter frees its GL state on the GL thread before the list is emptied.
     */
    @Override
    public void clearFilters() {
        addTaskRunOnDraw(new Runnable() {
            @Override
            public void run() {
                for (RenderFilterInf filter : mFilters) {
                    filter.destroy();
                }
                mFilters.clear();
            }
        });
    }

    /**
     * Builds what belongs to the new context: the external texture and its started source, the
     * copy program, the vertex and coordinate buffers; the framebuffer rebuild is queued for the
     * first draw, and every filter is inited.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        initSurfaceTextureObject();
        // A frame may have come first, so the listener is asked here too.
        synchronized (mFrameLock) {
            mSurfacePreparedScore += 1;
            invokeFramePreparedListener();
        }
        initBufferProgram();
        initBufferVertex();
        initBufferImage();
        // A new context holds no framebuffer yet: one is built for the current crop and angle.
        mFrameBuffer = NO_BUFFER;
        mFrameTexture = NO_BUFFER;
        setCropRect(mClipRectF);
        for (RenderFilterInf filter : mFilters) {
            filter.init();
        }
    }

    /**
     * Order matters: the texture is generated and bound to the external target before the source
     * receives it, and this renderer becomes the frame listener before start, so the first frame's
     * notice reaches it. If start throws, the trace is printed and a fixed code goes to the error
     * listener; the texture and listener stay in place.
     */
    private void initSurfaceTextureObject() {
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        mSurfaceTexture = texture[0];
        GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, mSurfaceTexture);
        mSurfaceTextureObject.setTexture(mSurfaceTexture);
        mTexture = mSurfaceTextureObject.getSurfaceTexture();
        mTexture.setOnFrameAvailableListener(this);
        mSurfaceTextureObject.setupSurfaceTextureObject();
        try {
            mSurfaceTextureObject.start();
        } catch (Exception e) {
            e.printStackTrace();
            invokeErrorListener(1000000);
        }
    }

    private void invokeErrorListener(int error) {
        if (mErrorListener != null) {
            mErrorListener.onError(error);
        }
    }

    /**
     * Compiles the copy shaders and looks up the handles onDrawToBuffer binds each frame; the
     * names must match the shader sources above.
     */
    private void initBufferProgram() {
        mProgramBuffer = OpenGLUtils.buildProgram(mBufferVertexShader, mBufferFragmentShader);
        mInputTextureCoordinateLoationBuffer = GLES20.glGetAttribLocation(mProgramBuffer, "aTextureCoord");
        mPositionLocationBuffer = GLES20.glGetAttribLocation(mProgramBuffer, "aPosition");
        mInputTextureLocationBuffer = GLES20.glGetUniformLocation(mProgramBuffer, "sTexture");
        mTextureMatrixLocationBuffer = GLES20.glGetUniformLocation(mProgramBuffer, "uSTMatrix");
        muMVPMatrixHandleBuffer = GLES20.glGetUniformLocation(mProgramBuffer, "uMVPMatrix");
    }

    private static float mProjMatrix[] = new float[16];
    private int mBufferWidth;
    private int mBufferHeight;

    /**
     * Only the view size changes here; the offscreen framebuffer keeps the cropped source size.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mWidth = width;
        mHeight = height;
        GLES20.glViewport(0, 0, width, height);
        changeFilterViewPort(width, height);
    }

    private void changeFilterViewPort(int width, int height) {
        for (RenderFilterInf filter : mFilters) {
            filter.onViewChange(width, height);
        }
    }

    /**
     * Example: a 1280x720 source with crop width 0.5 and height 1.0 gives 640x720; at 90 or 270
     * degrees filters get 720x640, the same size initBuffer gives the framebuffer.
     */
    private void changeFilterTextureSize() {
        int width = Math.round(mSurfaceTextureSize.getWidth() * mClipRectF.width());
        int height = Math.round(mSurfaceTextureSize.getHeight() * mClipRectF.height());
        if (mAngle == 90 || mAngle == 270) {
            int temp = width;
            width = height;
            height = temp;
        }
        for (RenderFilterInf filter : mFilters) {
            filter.onTextureSizeChange(width, height);
        }
    }

    /**
     * Queued tasks run first so changes land before drawing; the frame is copied into the
     * framebuffer at its own size, and the viewport is reset to the view before filters draw. Each
     * filter gets the same mFrameTexture as input, and after-draw tasks see the finished frame.
     */
    @SuppressLint("WrongCall")
    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
        synchronized (mTaskRunOnDraw) {
            // The loop drains until empty, so a task queued by another task, as setCropRect does
            // inside the setSurfaceTextureObject task, still runs in this frame; the lock is
            // reentrant for the GL thread.
            while (mTaskRunOnDraw.size() > 0) {
                mTaskRunOnDraw.poll().run();
            }
        }
        // 绘制到mFrameBuffer上，mFrameBuffer显示内容是之前就设置好的差值之后的宽高(mClipRectF)
        GLES20.glViewport(0, 0, mBufferWidth, mBufferHeight);
        onDrawToBuffer(mSurfaceTexture, mCubeBuffer, mImageBufferBuffer);
        GLES20.glViewport(0, 0, mWidth, mHeight);
        for (RenderFilterInf filter : mFilters) {
            filter.setSourceTexture(mFrameTexture);
            filter.onDraw(mFrameTexture);
        }
        synchronized (mTaskRunAfterDraw) {
            while (!mTaskRunAfterDraw.isEmpty()) {
                mTaskRunAfterDraw.poll().run();
            }
        }
    }

    /**
     * Needs the GL thread with the frame already drawn, as addTaskRunAfterDraw gives; it reads
     * getWidth() by getHeight() pixels from the bound framebuffer.
     */
    public static class CaptureBitmapTask implements Runnable {
        private OnBitmapCapturedListener mListener;
        private RCOpenGLRenderer mRender;

        public CaptureBitmapTask(RCOpenGLRenderer render, OnBitmapCapturedListener l) {
            mListener = l;
            mRender = render;
        }

        @Override
        public void run() {
            int width = mRender.getWidth();
            int height = mRender.getHeight();
            IntBuffer ib = IntBuffer.allocate(width * height);
            // GL returns RGBA bytes, which match ARGB_8888's in-memory byte order, so the copy
            // needs no channel swap.
            GLES20.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(ib);

            // GL rows start at the bottom; rotating 180 degrees about the X axis flips the bitmap
            // vertically so row 0 becomes the top.
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            Camera camera = new Camera();
            camera.rotateX(180);
            camera.getMatrix(matrix);
            bitmap = Bitmap.createBitmap(bitmap,
                    0,
                    0,
                    bitmap.getWidth(),
                    bitmap.getHeight(),
                    matrix,
                    false);
            mListener.onBitmapCaptured(bitmap);
        }
    }

    public interface OnBitmapCapturedListener {
        void onBitmapCaptured(Bitmap bitmap);
    }

    /**
     * Queued after draw so the current frame finishes first. The textures, the framebuffer and
     * every filter are freed, then the frame flag is cleared under the lock before the
     * SurfaceTexture is released, so onDrawToBuffer stops latching from it.
     */
    @Override
    public void destroy() {
        addTaskRunAfterDraw(new Runnable() {
            @Override
            public void run() {
                OpenGLUtils.deleteTexture(mFrameTexture);
                OpenGLUtils.deleteTexture(mSurfaceTexture);
                deleteBuffer();
                mFrameTexture = NO_BUFFER;
                for (RenderFilterInf filter : mFilters) {
                    filter.destroy();
                }
                if (mTexture != null) {
                    synchronized (mFrameLock) {
                        mIsFrameAvailable = false;
                    }
                    mTexture.release();
                }
                Log.e("destroy", "render destroied");
            }
        });
    }

    @Override
    public void addTaskRunOnDraw(Runnable runnable) {
        synchronized (mTaskRunOnDraw) {
            mTaskRunOnDraw.add(runnable);
        }
    }

    @Override
    public void addTaskRunAfterDraw(final Runnable runnable) {
        synchronized (mTaskRunAfterDraw) {
            mTaskRunAfterDraw.add(runnable);
        }
    }

    /**
     * A negative angle gets 360 added once, so -90 becomes 270; the crop rect is then re-applied
     * to rebuild coordinates and framebuffer for the new angle.
     */
    @Override
    public void setAngle(float angle) {
        mAngle = angle >= 0 ? angle : 360 + angle;
        setCropRect(mClipRectF);
    }


    /**
     * Example: 640x720 at 270 degrees builds a 720x640 buffer. It ends with the default
     * framebuffer bound, so nothing draws into mFrameBuffer until onDrawToBuffer binds it.
     */
    private void initBuffer(int width, int height) {
        float ang = Math.abs(mAngle);
        if (ang == 90 || ang == 270) {
            int temp = width;
            width = height;
            height = temp;
        }
        initFrameBuffer(width, height);
        mFrameTexture = getFrameBufferTexture(width, height);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, mFrameTexture, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        mBufferWidth = width;
        mBufferHeight = height;
    }

    /**
     * Leaves the new framebuffer bound, which initBuffer relies on when it attaches the texture.
     */
    private void initFrameBuffer(int width, int height) {
        int[] frameBuffer = new int[1];
        GLES20.glGenFramebuffers(1, frameBuffer, 0);
        mFrameBuffer = frameBuffer[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
    }

    /**
     * Uploads a zero-filled RGBA image of width*height pixels, one int of four bytes per pixel,
     * sets linear filtering and edge clamping, and unbinds before returning.
     */
    private int getFrameBufferTexture(int width, int height) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        int buffer[] = new int[width * height];
        IntBuffer texBuffer = ByteBuffer.allocateDirect(buffer.length * 4).order(ByteOrder
                .nativeOrder()).asIntBuffer();
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
                width, height, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, texBuffer);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return textures[0];
    }

    /**
     * Draws the external texture as one quad into mFrameBuffer. The image is latched only after a
     * frame has been reported; if updateTexImage or getTransformMatrix throws, the trace is
     * printed and the draw uses the last image and matrix. The default framebuffer is rebound at
     * the end so filters draw elsewhere.
     */
    public void onDrawToBuffer(int textureLocation, FloatBuffer cubeBuffer, FloatBuffer
            textureBuffer) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);

        synchronized (mFrameLock) {
            if (mIsFrameAvailable && mTexture != null) {
                try {
                    mTexture.updateTexImage();
                    mTexture.getTransformMatrix(mSTMatrix);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        GLES20.glUseProgram(mProgramBuffer);
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(mPositionLocationBuffer, 2, GLES20.GL_FLOAT, false, 0,
                cubeBuffer);
        GLES20.glEnableVertexAttribArray(mPositionLocationBuffer);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(mInputTextureCoordinateLoationBuffer, 2,
                GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(mInputTextureCoordinateLoationBuffer);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, textureLocation);
        GLES20.glUniform1i(mInputTextureLocationBuffer, 0);
        GLES20.glUniformMatrix4fv(mTextureMatrixLocationBuffer, 1, false, mSTMatrix, 0);
        Matrix.setIdentityM(mMVPMatrix, 0);
        GLES20.glUniformMatrix4fv(muMVPMatrixHandleBuffer, 1, false, mMVPMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mPositionLocationBuffer);
        GLES20.glDisableVertexAttribArray(mInputTextureCoordinateLoationBuffer);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * SurfaceTexture may call this off the GL thread, hence the lock. Only the false-to-true
     * change of the flag adds to the score; later frames leave it true.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (mFrameLock) {
            if (!mIsFrameAvailable) {
                // 实现onFramePrepared方法回调
                mSurfacePreparedScore += 1;
                invokeFramePreparedListener();
            }
            mIsFrameAvailable = true;
        }
    }

    /**
     * Skips deletion when no framebuffer has been built since the handle was set to NO_BUFFER.
     */
    private void deleteBuffer() {
        if (mFrameBuffer != NO_BUFFER) {
            GLES20.glDeleteFramebuffers(1, new int[]{mFrameBuffer}, 0);
        }
    }


    /**
     * Both overloads target the first added filter and run on the caller's thread, not queued;
     * with no filters, List.get throws IndexOutOfBoundsException.
     */
    @Override
    public void setFilterProgress(float progress) {
        setFilterProgressByAddIndex(0, progress);
    }

    @Override
    public void setFilterProgress(int filterIndex, float progress) {
        setFilterProgressByAddIndex(0, filterIndex, progress);
    }

    public void setFilterProgressByAddIndex(int addIndex, float progress) {
        RenderFilterInf filterFirst = mFilters.get(addIndex);
        filterFirst.setSpecIntensity(progress);
    }

    /**
     * When the filter at addIndex is a group, filterIndex picks the member inside it; otherwise
     * filterIndex is ignored and the whole filter gets the intensity.
     */
    public void setFilterProgressByAddIndex(int addIndex, int filterIndex, float progress) {
        RenderFilterInf filterFirst = mFilters.get(addIndex);
        if (filterFirst instanceof RenderFilterGroupInf) {
            ((RenderFilterGroupInf) filterFirst).setSpecIntensity(filterIndex, progress);
        } else {
            filterFirst.setSpecIntensity(progress);
        }
    }

    @Override
    public void setOnFramePreparedListener(OnFramePreparedListener listener) {
        mFramePreparedListener = listener;
    }


    /**
     * Coordinates come from TextureRotationUtil for the angle, cut to an int, and the crop rect;
     * they take effect at the next draw.
     */
    private void initBufferImage() {
        float textureCords[] = TextureRotationUtil.getImageCoordinateRotation((int) mAngle, mClipRectF);
        initBufferImageCoordinate(textureCords);
    }

    /**
     * A rect with zero or negative width or height is ignored. The rect is copied at once, so
     * later changes to the caller's object have no effect, and the GL rebuild is queued. Example:
     * crop (0.25, 0, 0.75, 1) on a 1280x720 source gives a 640x720 framebuffer, or 720x640 at 90
     * degrees.
     */
    @Override
    public void setCropRect(final RectF cropRectF) {
        if (cropRectF.isEmpty()) {
            return;
        }
        mClipRectF.set(cropRectF);

        // Texture coordinates and the framebuffer are rebuilt together on the GL thread.
        addTaskRunOnDraw(new Runnable() {
            @Override
            public void run() {
                initBufferImage();
                deleteBuffer();
                OpenGLUtils.deleteTexture(mFrameTexture);
                initBuffer(
                        Math.round(mSurfaceTextureSize.getWidth() * mClipRectF.width()),
                        Math.round(mSurfaceTextureSize.getHeight() * mClipRectF.height()));
                changeFilterTextureSize();
            }
        });
    }


    private void swap(float cords[], int index_1, int index_2) {
        float tmp;
        tmp = cords[index_1];
        cords[index_1] = cords[index_2];
        cords[index_2] = tmp;
    }

    /**
     * View size, not the source or framebuffer size; CaptureBitmapTask reads its area from these.
     */
    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    /**
     * The listener receives the code sent when the source fails to start.
     */
    @Override
    public void setOnErrorListener(RCOpenGLRenderer.OnErrorListener l) {
        mErrorListener = l;
    }
}
