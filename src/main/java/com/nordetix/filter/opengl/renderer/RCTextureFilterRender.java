/*
 * Draws one bitmap through a list of filters on the GL drawing thread. Calls that touch GL, such
 * as setting the bitmap, adding or clearing filters and destroying, are queued as runnables
 * instead of run at once. Each frame clears the screen, drains the on-draw queue, has every filter
 * draw the source texture, then drains the after-draw queue, where capture tasks belong. The crop
 * rect and angle take effect only when the bitmap is uploaded, so changing either queues a fresh
 * upload of the stored bitmap.
 */
package com.nordetix.filter.opengl.renderer;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.util.Log;

import com.nordetix.filter.opengl.filter.RenderFilterGroupInf;
import com.nordetix.filter.opengl.filter.RenderFilterInf;
import com.nordetix.filter.opengl.utils.OpenGLUtils;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 *  
 *  描述：一般滤镜渲染器
 *  
 */
public class RCTextureFilterRender implements RCOpenGLTextureRenderer {
	private int mTexture = OpenGLUtils.NO_TEXTURE;
    private float mAngle;
    private int mWidth;
    private int mHeight; 
    /**
     * Fractions of the bitmap's width and height, not pixels; the default keeps the whole image.
     */
    private RectF mClipRectF = new RectF(0.0f, 0.0f, 1.0f, 1.0f);
    
    private List<RenderFilterInf> mFilters = new ArrayList<RenderFilterInf>();
    
    /**
     * Each queue is guarded by locking the queue object itself, both when adding and when
     * draining.
     */
    private Queue<Runnable> mTaskRunOnDraw = new LinkedList<Runnable>();
    private Queue<Runnable> mTaskRunAfterDraw = new LinkedList<Runnable>();
    
    public RCTextureFilterRender() {
    	// After wrapping, each single call such as add, clear or get locks the list.
    	mFilters = Collections.synchronizedList(mFilters);
    }
    
    private int mTextureWidth;
    private int mTextureHeight;
    private Bitmap mBitmap;
    
    @Override
    public void setBitmap(final Bitmap bitmap) {  
    	// The uncut bitmap is kept so that later crop or angle changes can cut again from the full
    	// image.
    	mBitmap = bitmap;
    	addTaskRunOnDraw(new Runnable() {
			@Override
			public void run() {
				// The cut uses mClipRectF and mAngle as they are when the task runs on the drawing
				// thread, not as they were when setBitmap was called.
				Bitmap drawn = cropAndTurn(bitmap);
				// Filters get the cut and turned size, so a 90 degree turn swaps width and height.
				mTextureWidth = drawn.getWidth();
				mTextureHeight = drawn.getHeight();
				
				mTexture = OpenGLUtils.loadTexture(drawn, mTexture);
				changeFilterTextureSize(mTextureWidth, mTextureHeight);
			}
		});
    }
    
    @Override
    public void addFilter(final RenderFilterInf filter) {
    	addTaskRunOnDraw(new Runnable() {
			@Override
			public void run() {
				mFilters.add(filter); 
				// The new filter is inited here, inside the queued task, so init runs with the GL
				// context current; filters already inited are skipped. Every filter is then given
				// the current sizes, because the new one missed earlier notices.
				for (RenderFilterInf renderFilter : mFilters) {
					if (!renderFilter.isInited()) renderFilter.init();
				}
				changeFilterTextureSize(mTextureWidth, mTextureHeight);
				changeFilterViewPort(mWidth, mHeight);
			}
		});
    }
    
    @Override
    public void addFilter(final RenderFilterInf filter,
    		final RCOpenGLRenderer.OnFilterAddedListener listener) {
    	addTaskRunOnDraw(new Runnable() {
			@Override
			public void run() {
				mFilters.add(filter); 
				for (RenderFilterInf renderFilter : mFilters) {
					if (!renderFilter.isInited()) renderFilter.init();
				}
				changeFilterTextureSize(mTextureWidth, mTextureHeight);
				changeFilterViewPort(mWidth, mHeight);
				// The listener is called on the drawing thread, after the filter is inited and
				// sized.
				listener.onFilterAdded();
			}
		}); 
    }
    
    
    @Override
    public void clearFilters() {
    	addTaskRunOnDraw(new Runnable() {
			@Override
			public void run() {
				for (RenderFilterInf renderFilter : mFilters) { 
					renderFilter.destroy();
				}
				mFilters.clear();
			}
		});
    }
    
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) { 
    	GLES20.glClearColor(1, 1, 1, 1);
        GLES20.glDisable(GL10.GL_DEPTH_TEST);
        
        // After the surface is made again, every filter is inited, even those that were inited
        // before.
        for (RenderFilterInf filter : mFilters) {
			filter.init();
		}  
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    	// Kept for filters added later and for frame capture.
    	mWidth = width;
    	mHeight = height;
    	
    	Log.e("RENDER", "SURFACE CHANGED " + width + "..."+height);
        GLES20.glViewport(0, 0, width, height);
        changeFilterViewPort(width, height);
    }
    
    private void changeFilterViewPort(int viewWidth, int viewHeight) {
    	for (RenderFilterInf filter : mFilters) {
			filter.onViewChange(viewWidth, viewHeight);
		}
    }
    
    private void changeFilterTextureSize(int textureWidth, int textureHeight) {
    	for (RenderFilterInf filter : mFilters) {
			filter.onTextureSizeChange(textureWidth, textureHeight);
		}
    }

    @Override
    @SuppressLint("WrongCall")
    public void onDrawFrame(GL10 gl) {
    	GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    	
    	// Queued tasks run before the filters draw, so a bitmap or filter set before this frame
    	// shows in this same frame.
    	synchronized (mTaskRunOnDraw) {
    		while (mTaskRunOnDraw.size() > 0) {
    			mTaskRunOnDraw.poll().run();
    		}
		}
    	
    	for (RenderFilterInf filter : mFilters) {
    		// Each filter gets the same source texture, mTexture.
    		filter.setSourceTexture(mTexture);
			filter.onDraw(mTexture);
		}
    	
    	// After-draw tasks see the finished frame, so a capture reads what the filters drew.
    	runTasksAfterDraw();
    }
    
    protected void runTasksAfterDraw() {
    	synchronized (mTaskRunAfterDraw) {
    		while (!mTaskRunAfterDraw.isEmpty()) {
    			mTaskRunAfterDraw.poll().run();
    		}
		}
    }
    
    /**
     * Intended for addTaskRunAfterDraw: it reads back the whole surface on the drawing thread and
     * hands the result to the listener there.
     */
    public static class CaptureBitmapTask implements Runnable {
    	private OnBitmapCapturedListener mListener;
    	private RCTextureFilterRender mRender;
    	
    	public CaptureBitmapTask(RCTextureFilterRender render, OnBitmapCapturedListener listener) {
    		mListener = listener;
    		mRender = render;
    	}
    	
		@Override
		public void run() {
			// One int holds the four RGBA bytes of a pixel, so a 1080 by 1920 surface needs
			// 2,073,600 ints.
			IntBuffer ib = IntBuffer.allocate (mRender.mWidth * mRender.mHeight);
			
			GLES20.glReadPixels(0,0, mRender.mWidth, mRender.mHeight, GLES20.GL_RGBA,
					GLES20.GL_UNSIGNED_BYTE, ib);
			Bitmap bitmap = Bitmap.createBitmap(mRender.mWidth, mRender.mHeight, Bitmap.Config.ARGB_8888);
			
			// The RGBA bytes from glReadPixels copy straight into ARGB_8888, whose bytes in memory
			// are also in R, G, B, A order.
			bitmap.copyPixelsFromBuffer(ib);
			
			// GL rows start at the bottom, so flip vertically
			Matrix matrix = new Matrix();
			Camera camera = new Camera();
			// A 180 degree turn about the X axis gives a matrix that mirrors Y; createBitmap
			// shifts the result back to start at 0,0.
			camera.rotateX(180);
			camera.getMatrix(matrix);
			bitmap = Bitmap.createBitmap(bitmap ,0, 0, bitmap.getWidth(),bitmap.getHeight(), matrix, false);
			
			mListener.onBitmapCaptured(bitmap);
		}
    	
    }
    
    public interface OnBitmapCapturedListener {
    	void onBitmapCaptured(Bitmap bitmap);
    }

	@Override
	public void destroy() {
		// Run after a frame has drawn, on the drawing thread, so the texture and filters are freed
		// only there.
		addTaskRunAfterDraw(new Runnable() {
			@Override
			public void run() {
				OpenGLUtils.deleteTexture(mTexture);
				mTexture = OpenGLUtils.NO_TEXTURE;
				
				for (RenderFilterInf filter : mFilters) {
					filter.destroy();
				} 
				
				Log.e("destroy", "texture render destroied");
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
	public void addTaskRunAfterDraw(Runnable runnable) {
		synchronized (mTaskRunAfterDraw) {
			mTaskRunAfterDraw.add(runnable);
		}
	}
	
	@Override
	public void setAngle(float angle) {
        // One turn of 360 is added to a negative angle, so -90 becomes 270.
        angle = angle < 0 ? 360+angle : angle; 
        mAngle = angle;
        // Passing the current rect queues a new upload of the stored bitmap with the new angle.
        setCropRect(mClipRectF);
    }
    
    @Override
    public void setCropRect(RectF rect) {
    	// An empty rect is ignored. The bitmap is uploaded again, cut to the rect and turned.
    	if (rect.isEmpty()) {
    		return;
    	}
    	// The values are copied, so later changes to the caller's rect have no effect.
    	mClipRectF.set(rect);
    	if (mBitmap != null) {
    		setBitmap(mBitmap);
    	}
    }
    
    // The part mClipRectF of the bitmap, turned counterclockwise by mAngle.
    private Bitmap cropAndTurn(Bitmap bitmap) {
    	Matrix matrix = new Matrix();
    	matrix.postRotate(-mAngle);
    	// Both edges are rounded, so the cut stays inside the bitmap.
    	int left = Math.round(bitmap.getWidth() * mClipRectF.left), top = Math.round(bitmap.getHeight() * mClipRectF.top);
    	// For a 1000 by 800 bitmap and rect (0.1, 0.25, 0.9, 0.75): left 100, top 200, width 800,
    	// height 400; a 90 degree turn then gives a 400 by 800 texture. Bitmap filtering smooths
    	// the turned pixels.
    	return Bitmap.createBitmap(bitmap, left, top, Math.round(bitmap.getWidth() * mClipRectF.right) - left,
    			Math.round(bitmap.getHeight() * mClipRectF.bottom) - top, matrix, true);
    }

    private void swap(float[] vertices, int index1, int index2) {
    	float temp = vertices[index1];
    	vertices[index1] = vertices[index2];
    	vertices[index2] = temp;
    }
    
    // 滤镜强度部分
	@Override
	public void setFilterProgress(float progress) {
		// Index 0 is the first filter added.
		setFilterProgressByAddIndex(0, progress);
	}
	
	@Override
	public void setFilterProgress(int filterIndex, float progress) {
		// The first added filter is used; filterIndex picks a member inside it when it is a group.
		setFilterProgressByAddIndex(0, filterIndex, progress);
	}
	
	// add filter index 在添加到flist中的index
	public void setFilterProgressByAddIndex(int addFilterIndex, float progress) {
		// With no filter added, get throws IndexOutOfBoundsException.
		mFilters.get(addFilterIndex).setSpecIntensity(progress);
	}
	
	public void setFilterProgressByAddIndex(int addFilterIndex, int filterIndex, float progress) {
		RenderFilterInf filter = mFilters.get(addFilterIndex);
		// Only a group takes the member index; a plain filter gets the strength and filterIndex is
		// dropped.
		if (filter instanceof RenderFilterGroupInf) {
			((RenderFilterGroupInf)filter).setSpecIntensity(filterIndex, progress);;
		} else {
			filter.setSpecIntensity(progress);;
		}
	}

	@Override
	public void setOnErrorListener(RCOpenGLRenderer.OnErrorListener errorListener) {
		
	}

	@Override
	public int getWidth() {
		// Surface size from the last onSurfaceChanged; 0 before the first call.
		return mWidth;
	}

	@Override
	public int getHeight() {
		return mHeight;
	}
}
