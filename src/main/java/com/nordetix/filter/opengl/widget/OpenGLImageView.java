/*
 * Hosts a GLSurfaceView whose renderer is picked lazily by the first content call.
 * setRCSurfaceTexture installs a surface-texture renderer that draws continuously, and setBitmap
 * installs a texture renderer that draws on demand. Surface callbacks are ignored until a renderer
 * exists, so a surfaceChanged that arrives early is remembered and replayed once a renderer is
 * installed. mFilters is kept in step with the renderer's filter chain, and callbacks coming from
 * the renderer are reposted through mHandler or post.
 */
package com.nordetix.filter.opengl.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.nordetix.filter.opengl.OpenGLFilter;
import com.nordetix.filter.opengl.bean.OnFramePreparedListener;
import com.nordetix.filter.opengl.bean.RCSurfaceTextureInterface;
import com.nordetix.filter.opengl.filter.RenderFilterInf;
import com.nordetix.filter.opengl.renderer.RCOpenGLRenderer;
import com.nordetix.filter.opengl.renderer.RCOpenGLSurfaceTextureRenderer;
import com.nordetix.filter.opengl.renderer.RCSurfaceTextureFilterRender;
import com.nordetix.filter.opengl.renderer.RCTextureFilterRender;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OpenGLImageView extends GLSurfaceView implements RCOpenGLRenderer.OnErrorListener {

    private OnFramePreparedListener mFramePreparedListener;

    private RCOpenGLRenderer mRender;
    /**
     * Holds the same filters, in the same order, as the renderer's chain. setFilterProgress(int)
     * reads index 0.
     */
    private List<OpenGLFilter> mFilters = new ArrayList<OpenGLFilter>();

    private OnFilterAddedListener mFilterAddedListener;
    /**
     * An all-zero rect means no crop has been set, as isCropRectEmpty checks.
     */
    private RectF cropRect = new RectF();
    /**
     * Bound to the looper of the thread that constructs the view; filter-added callbacks are
     * posted there.
     */
    private Handler mHandler = new Handler();

    private static final int TYPE_SURFACE = 1;
    private static final int TYPE_IMAGE = 2;
    /**
     * Records which setter installed the renderer; it stays 0 until either is called, and later
     * calls branch on it.
     */
    private int mType;

    public OpenGLImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OpenGLImageView(Context context) {
        super(context);
        init();
    }

    public void setRCSurfaceTexture(RCSurfaceTextureInterface rcSurfaceTexture, int degree) throws IOException {
        mType = TYPE_SURFACE;
        // The renderer is built only on the first call.
        if (mRender == null) {
            RCOpenGLSurfaceTextureRenderer render = new RCSurfaceTextureFilterRender(rcSurfaceTexture);
            render.setOnFramePreparedListener(mFramePreparedListener);
            // Forwards a crop set earlier through setCropRectF, because that call had no renderer
            // to pass it to.
            if (!isCropRectEmpty()) {
                render.setCropRect(cropRect);
            }
            setRCOpenglRenderer(render);
            // Replays a surface setup that arrived before any renderer existed.
            if (mIsNeedInitSurface) {
                initSurfaceHand();
            }
            // Continuous mode draws each new frame without explicit render requests.
            setRenderMode(RENDERMODE_CONTINUOUSLY);
        } else {
            ((RCOpenGLSurfaceTextureRenderer) mRender).setSurfaceTextureObject(rcSurfaceTexture);
        }

        // The degree is passed negated, so 90 becomes -90.
        mRender.setAngle(-degree);
        requestRender();

    }

    private boolean isCropRectEmpty() {
        if (cropRect.left == 0 && cropRect.top == 0 && cropRect.right == 0 && cropRect.bottom == 0) {
            return true;
        }
        return false;
    }

    private void init() {
        setEGLContextClientVersion(2);
    }


    /**
     * Needs a renderer to be installed. In surface mode, continuous drawing is paused while the
     * chain is emptied and refilled, and resumed afterwards; in image mode, one redraw is
     * requested.
     */
    public void replaceFilters(OpenGLFilter filter) throws Exception {
        if (mType == TYPE_SURFACE) {
            setRenderMode(RENDERMODE_WHEN_DIRTY);
        }
        mFilters.clear();
        mRender.clearFilters();
        addFilter(filter);
        if (mType == TYPE_SURFACE) {
            setRenderMode(RENDERMODE_CONTINUOUSLY);
        } else {
            requestRender();
        }
    }

    public void addFilter(final OpenGLFilter filter) throws Exception {
        // onFilterAddStart fires synchronously on the caller's thread, before the filter joins
        // either list.
        if (mFilterAddedListener != null) {
            mFilterAddedListener.onFilterAddStart(filter);
        }
        mFilters.add(filter);
        addOpenGLFitler(filter);
        requestRender();
    }

    private void addOpenGLFitler(final OpenGLFilter filter) throws Exception {

        RenderFilterInf renderFilter = filter.getRenderFilter(getContext());
        if (mFilterAddedListener != null) {
            // The renderer's completion callback is reposted through mHandler, so onFilterAdded
            // runs on the handler's looper thread.
            mRender.addFilter(renderFilter, new RCOpenGLRenderer.OnFilterAddedListener() {
                @Override
                public void onFilterAdded() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mFilterAddedListener.onFilterAdded(filter);
                        }
                    });
                }
            });
        } else {
            mRender.addFilter(renderFilter);
        }
    }

    public void setFilterProgress(int progress) {

        // Applies only to the first filter and throws IndexOutOfBoundsException when no filter has
        // been added.
        final OpenGLFilter filter = mFilters.get(0);
        filter.setFilterProgress(progress);
        mRender.setFilterProgress(filter.getRealProgress());
        requestRender();
    }

    /**
     * Passes the raw float to the renderer by chain position and leaves the OpenGLFilter objects
     * in mFilters untouched.
     */
    public void setFilterProgress(int filterPositon, float progress) {
        mRender.setFilterProgress(filterPositon, progress);
        requestRender();
    }

    public void release() {
        if (mRender != null) {
            mRender.destroy();
            requestRender();
        }
        mFilters.clear();
    }

    /**
     * 原样返回传入的图片
     */
    public Bitmap applyBitmapWithFilter(Bitmap bitmap) {
        return bitmap;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Stored so that a later setRCSurfaceTexture can hand it to the new renderer; it is applied at
     * once only when a surface renderer already exists.
     */
    public void setOnFramePreparedListener(OnFramePreparedListener framePreparedListener) {
        mFramePreparedListener = framePreparedListener;
        if (mRender != null && mType == TYPE_SURFACE) {
            ((RCOpenGLSurfaceTextureRenderer) mRender).setOnFramePreparedListener(mFramePreparedListener);
        }
    }

    /**
     * Copies the values into this view's own rect, so later edits to the caller's rect do not
     * change the stored crop.
     */
    public void setCropRectF(RectF cropRect) {
        this.cropRect.set(cropRect);
        if (mRender != null) {
            mRender.setCropRect(cropRect);
        }
    }

    /**
     * Set when surfaceChanged arrives before any renderer exists, so setBitmap or
     * setRCSurfaceTexture can replay the surface setup.
     */
    private boolean mIsNeedInitSurface = false;

    /**
     * 设置mRender之前调用无效
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Before any renderer exists, the call is only flagged so initSurfaceHand can replay it.
        if (mRender != null) {
            super.surfaceChanged(holder, format, w, h);
        } else {
            mIsNeedInitSurface = true;
        }
    }

    /**
     * 设置mRender之前调用无效
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Dropped before a renderer exists; initSurfaceHand replays it.
        if (mRender != null) {
            super.surfaceCreated(holder);
        }
    }

    /**
     * 设置mRender之前调用无效
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder1) {
        if (mRender != null) {
            super.surfaceDestroyed(holder1);
        }
    }

    /**
     * Queues a capture task that runs after the next draw and reports through the listener.
     * requestRender triggers that draw when the view is in on-demand mode.
     */
    public void getBitmap(RCSurfaceTextureFilterRender.OnBitmapCapturedListener onBitmapCapturedListener) {
        mRender.addTaskRunAfterDraw(new RCSurfaceTextureFilterRender.CaptureBitmapTask(mRender,
                onBitmapCapturedListener));
        requestRender();

    }

    /**
     * onFilterAddStart runs synchronously before a filter is added. onFilterAdded is posted after
     * the renderer reports that the filter was added.
     */
    public interface OnFilterAddedListener {
        public void onFilterAddStart(OpenGLFilter openGLFilter);

        public void onFilterAdded(OpenGLFilter openGLFilter);
    }

    public void setOnFilterAddedListener(OnFilterAddedListener onFilterAddedListener) {
        this.mFilterAddedListener = onFilterAddedListener;
    }

    public void setBitmap(Bitmap bitmap) {
        mType = TYPE_IMAGE;
        // The texture renderer is built only on the first call.
        if (mRender == null) {
            setRCOpenglRenderer(new RCTextureFilterRender());
            if (mIsNeedInitSurface) {
                initSurfaceHand();
            }
            setRenderMode(RENDERMODE_WHEN_DIRTY);
        }
        ((RCTextureFilterRender) mRender).setBitmap(bitmap);
        requestRender();
    }

    /**
     * Replays creation and then a change sized to the measured view with a null holder, then
     * clears the flag so the replay happens once.
     */
    private void initSurfaceHand() {
        surfaceCreated((SurfaceHolder) null);
        surfaceChanged(null, 0, getMeasuredWidth(), getMeasuredHeight());
        mIsNeedInitSurface = false;
    }

    public void setOnErrorListener(RCOpenGLRenderer.OnErrorListener errorListener) {
        mErrorListener = errorListener;
    }

    private RCOpenGLRenderer.OnErrorListener mErrorListener;

    /**
     * Registers the renderer with GLSurfaceView and makes this view its error listener, which
     * onError relays to mErrorListener.
     */
    private void setRCOpenglRenderer(RCOpenGLRenderer render) {
        setRenderer(render);
        mRender = render;
        mRender.setOnErrorListener(this);
    }

    @Override
    public void onError(final int errorCode) {
        // Reposts the error code onto the view's thread. If no error listener is set when the
        // runnable runs, the error is dropped.
        post(new Runnable() {
            @Override
            public void run() {
                if (mErrorListener != null) {
                    mErrorListener.onError(errorCode);
                }
            }
        });
    }

}
