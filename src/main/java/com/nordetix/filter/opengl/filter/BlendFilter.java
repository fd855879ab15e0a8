/*
 * Draws the input texture together with a second blend texture through a fragment shader supplied
 * by the caller. The blend texture is bound on unit 2 with its own coordinate buffer, rebuilt from
 * a crop rectangle and the device orientation whenever the crop, mirroring or orientation changes.
 * The blend source can be one uploaded bitmap, a list of bitmaps cycled every spaceTime
 * milliseconds, or a texture id set directly; GL uploads are queued until the next onDraw. setSwap
 * exchanges the two inputs for a draw when a blend texture exists.
 */
package com.nordetix.filter.opengl.filter;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.nordetix.filter.opengl.utils.OpenGLUtils;
import com.nordetix.filter.opengl.utils.TextureRotationUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class BlendFilter extends AbsOpenGLImageFilter{
	/**
	 * Positions pass through unchanged; each texture gets its own coordinates, so the blend image
	 * can be cropped and rotated apart from the input.
	 */
	private static final String VERTEX_SHADER = "attribute vec4 position;\n"
			+ "attribute vec4 inputTextureCoordinate;\n"
			+ "attribute vec4 inputTextureCoordinate2;\n"
			+ " \n"
			+ "varying vec2 textureCoordinate;\n"
			+ "varying vec2 textureCoordinate2;\n"
			+ " \n"
			+ "void main()\n"
			+ "{\n"
			+ "    gl_Position = position;\n"
			+ "    textureCoordinate = inputTextureCoordinate.xy;\n"
			+ "    textureCoordinate2 = inputTextureCoordinate2.xy;\n"
			+ "}";
	private int muInputImageTexture2Handle;
	private int maInputTextureCoordinate2Handle;
	private FloatBuffer mInputTextureCoordinate2Buffer;
	private int mOrientation;
	private int mTextureWidth;
	private int mTextureHeight;
	private int mTextureBlend = OpenGLUtils.NO_TEXTURE;
	/**
	 * Region of the blend image in texture space, the full image by default.
	 */
	RectF mCropRectF = new RectF(0,0,1,1);
	private boolean isCropBlend = false;
	private boolean mIsNeedCropToFit = false;
	private float mBitmapWidth;
	private float mBitmapHeight;
	/**
	 * Interval between images of a sequence; 0 changes the image on every draw.
	 */
	private long mSpaceTime;
	private long mLastRefreshTime;
	private int mCurrentBitmapIndex;
	private int[] mTextureBlends;
	private boolean mIsSwaped = false;
	
	
	public BlendFilter(String fragmentShader) {
		super(VERTEX_SHADER, fragmentShader);
		// mOrientation is still 0 here, so the starting coordinates cover the full, unrotated
		// image.
		float[] textureCoordinate = TextureRotationUtil.getImageCoordinateRotation(mOrientation, mCropRectF);
		ByteBuffer bbf = ByteBuffer.allocateDirect(textureCoordinate.length * 4);
		bbf.order(ByteOrder.nativeOrder());
		mInputTextureCoordinate2Buffer = bbf.asFloatBuffer();
		mInputTextureCoordinate2Buffer.put(textureCoordinate);
		mInputTextureCoordinate2Buffer.position(0);
	}

	@Override
	public void setTextureAngle(int angle) {
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onPreDrawArray() {
		long currentTime = System.currentTimeMillis();
		// Example: three textures and spaceTime 500. The first draw shows index 0 at once, as
		// mLastRefreshTime starts at 0, then every 500 ms or more moves to 1, 2 and back to 0.
		// Each change replaces any texture set by setBlendTexture.
		if (mTextureBlends != null && currentTime - mLastRefreshTime >= mSpaceTime) {
			mTextureBlend = mTextureBlends[mCurrentBitmapIndex++];
			if (mCurrentBitmapIndex >= mTextureBlends.length) {
				mCurrentBitmapIndex = 0;
			}
			mLastRefreshTime = currentTime;
		}
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureBlend);
		GLES20.glUniform1i(muInputImageTexture2Handle, 2);
		
		// Stride of 8 bytes: two floats per vertex.
		GLES20.glVertexAttribPointer(maInputTextureCoordinate2Handle, 2, GLES20.GL_FLOAT, false, 8, mInputTextureCoordinate2Buffer);
		GLES20.glEnableVertexAttribArray(maInputTextureCoordinate2Handle);	//准备纹理属性数据
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onInited() {
		maInputTextureCoordinate2Handle = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate2");
		muInputImageTexture2Handle = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
	}
	
	public void setBlendBitmap(final Bitmap bitmap){
		// Size is recorded at once for crop-to-fit, while the upload waits for the draw thread and
		// reuses the current texture id.
		mBitmapWidth = bitmap.getWidth();
		mBitmapHeight = bitmap.getHeight();
		addTaskRunOnDraw(new Runnable() {
			
			@Override
			public void run() {
				mTextureBlend = OpenGLUtils.loadTexture(bitmap, mTextureBlend);
			}
		});
	}
	
	@Override
	public void destroy() {
		super.destroy();
		// Deletion is queued after the draw: the sequence if one exists, otherwise the single
		// texture.
		addTaskRunAfterDraw(new Runnable() {
			
			@Override
			public void run() {
				if (mTextureBlends != null && mTextureBlends.length > 0) {
					OpenGLUtils.deleteTexture(mTextureBlends);
				}else {
					OpenGLUtils.deleteTexture(mTextureBlend);
				}
			}
		});
	}
	
	public void setBlendBitmap(final Bitmap[] bitmaps, long spaceTime){
		addTaskRunOnDraw(new Runnable() {
			
			@Override
			public void run() {
				// An earlier sequence is deleted, and the new one starts from its first bitmap in
				// this draw, so no deleted texture stays bound.
				if (mTextureBlends != null) {
					OpenGLUtils.deleteTexture(mTextureBlends);
				}
				mCurrentBitmapIndex = 0;
				mLastRefreshTime = 0;
				mTextureBlends = new int[bitmaps.length];
				for (int i = 0; i < mTextureBlends.length; i++) {
					mTextureBlends[i] = OpenGLUtils.loadTexture(bitmaps[i], OpenGLUtils.NO_TEXTURE);
				}
			}
		});
		// The interval applies at once; the new textures arrive on the next draw.
		this.mSpaceTime = spaceTime;
	}
	
	
	private void cropBitmap2FitTexture(){
		// Scales to cover the texture and crops the overflow equally on both sides. Example:
		// texture 1080x1920, bitmap 1000x1000 gives scale 1.92 and 1920x1920; xp = 840/1920/2 =
		// 0.21875 and yp = 0, so u spans 0.21875..0.78125.
		float scale = Math.max(mTextureWidth/mBitmapWidth, mTextureHeight/mBitmapHeight);
		float width = mBitmapWidth*scale;
		float height = mBitmapHeight*scale;
		float xp = (width-mTextureWidth)/width/2;
		float yp = (height-mTextureHeight)/height/2;
		mCropRectF.set(xp,yp, 1-xp,1-yp);
		setInputTextureCoordinate2();
	}

	@Override
	public void onTextureSizeChange(int width, int height) {
		super.onTextureSizeChange(width, height);
		this.mTextureWidth = width;
		this.mTextureHeight = height;
		// The crop is computed only here, so setNeedCropToFit and the bitmap size must be set
		// before the texture size arrives.
		if (mIsNeedCropToFit) {
			cropBitmap2FitTexture();
		}
	}
	
	@Override
	public void setMirrorVertical(boolean isMirror) {
		super.setMirrorVertical(isMirror);
		// Mirroring swaps top and bottom, replacing any vertical crop.
		if (isMirror) {
			mCropRectF.top  = 1;
			mCropRectF.bottom  = 0;
		}else {
			mCropRectF.top  = 0;
			mCropRectF.bottom  = 1;
		}
		setInputTextureCoordinate2();
	}
	
	@Override
	public void setDeviceOrientation(int orientation) {
		super.setDeviceOrientation(orientation);
		mOrientation = orientation;
		setInputTextureCoordinate2();
	}

	
	private void setInputTextureCoordinate2(){
		float[] textureCoordinate = TextureRotationUtil.getImageCoordinateRotation(mOrientation, mCropRectF);
		// Reuses the buffer from the constructor; clear resets position and limit before the
		// overwrite.
		mInputTextureCoordinate2Buffer.clear();
		mInputTextureCoordinate2Buffer.put(textureCoordinate);
		mInputTextureCoordinate2Buffer.position(0);
	}
	
	/**
	 * The id is used as given; a cycling sequence replaces it at its next change.
	 */
	public void setBlendTexture(int texture){
		this.mTextureBlend = texture;
	}
	
	public void setNeedCropToFit(boolean isNeedCrop){
		this.mIsNeedCropToFit = isNeedCrop;
	}
	
	/**
	 * 是否将第一个纹理与融图纹理交换
	 */
	public void setSwap(boolean isSwap){
		this.mIsSwaped = isSwap;
	}
	
	@Override
	public void onDraw(int texture) {
		super.onDraw(texture);
	}
	
	@Override
	public void onDraw(int textureLocation, FloatBuffer cubeBuffer,
			FloatBuffer textureBuffer) {
		// The queued tasks run first, in this program, so a blend bitmap set before this draw is
		// uploaded when the swap is decided.
		GLES20.glUseProgram(getProgram());
		runTasksOnDraw();
		// Example: input 5 and blend 9. The draw samples 9 as the first texture and 5 as the
		// second, then mTextureBlend is set back to 9.
		boolean isWillSwap = mIsSwaped && mTextureBlend != OpenGLUtils.NO_TEXTURE;
		//融图纹理与需要渲染的纹理交换
		if(isWillSwap){
			int temp = textureLocation;
			textureLocation = mTextureBlend;
			mTextureBlend = temp;
		}
		super.onDraw(textureLocation, cubeBuffer, textureBuffer);
		if(isWillSwap){
			mTextureBlend = textureLocation;
		}
	}
}
