/*
 * Animates a set of blend images drifting and spinning across the picture and blends the result
 * with the input frame. On each draw a pending bitmap set is uploaded first. Every BlendInfo is
 * then drawn as a textured quad through the nested matrix filter into an offscreen framebuffer
 * with additive blending, and that framebuffer's texture becomes the second input of the inherited
 * BlendFilter draw. A separate AnimationThread moves the BlendInfo positions and angles while
 * draws read them. setBlendCount must run before the first draw, and onViewChange must run before
 * drawing, since it builds the framebuffer and sizes the quad.
 */
package com.nordetix.filter.opengl.filter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.nordetix.filter.opengl.R;
import com.nordetix.filter.opengl.utils.MatrixState;
import com.nordetix.filter.opengl.utils.OpenGLUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

/**
 * 动画融图滤镜
 */
@SuppressLint("WrongCall")
public class AnimationBlendFilter extends BlendFilter{

	private final int ON_SECOND = 1000;
	/**
	 * Ticks per second of the animation thread; each tick adds one sixtieth of every per-second
	 * rate.
	 */
	private final int FPS = 60;
	/**
	 * One quad shape shared by all BlendInfo entries; only position, rotation and texture differ
	 * per draw.
	 */
	private TextureAnimationObject mDrawObject = new TextureAnimationObject();
	/**
	 * Texture ids from the latest setBlendBitmap call, indexed like that call's bitmaps.
	 */
	private int[] mBlendTextures;
	private SimpleFilter mNormalFilter;
	/**
	 * Offscreen target of the view's size; mFrameTexture receives the rendered quads and is passed
	 * on as the blend texture.
	 */
	private int mFrameBuffer;
	private int mFrameTexture;
	/**
	 * Per-quad state, written by the animation thread and read on the GL thread while drawing.
	 */
	private BlendInfo[] mBlendInfos;
	/**
	 * Pending upload, run and cleared at the start of the next onDraw so its GL calls happen on
	 * the drawing thread.
	 */
	private InitBlendTask mInitBlendTask;
	private AnimationThread mAnimationThread;
	private int mViewWidth;
	private int mViewHeight;
	/**
	 * Decoded in the constructor, uploaded once by the nested filter, then set to null.
	 */
	private Bitmap mMultiplyBitmap;
	
	public AnimationBlendFilter(Context context, String fragmentShader) throws IOException {
		super(fragmentShader);
		mMultiplyBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.animation_color_multiply_red);
		// Draws each quad with its own model-view-projection matrix and a texture-coordinate
		// matrix, sampling the multiply image as a second texture.
		mNormalFilter = new CustomMatrixFilter("attribute vec4 position;\n"
				+ "attribute vec4 inputTextureCoordinate;\n"
				+ " \n"
				+ "varying vec2 textureCoordinate;\n"
				+ "uniform mat4 uMVPMatrix;\n"
				+ "uniform mat4 uSTMatrix;\n"
				+ " \n"
				+ "void main()\n"
				+ "{\n"
				+ "    gl_Position = uMVPMatrix* position;\n"
				+ "    textureCoordinate =(uSTMatrix*inputTextureCoordinate).xy;\n"
				+ "}",OpenGLUtils.loadRawSource(context,R.raw.animation_blend_fragment_shader));
	}
	
	/**
	 * Per-quad drawer: stores the translation and rotation given before each draw and applies them
	 * on a pushed matrix, so one quad's transform does not carry into the next.
	 */
	class CustomMatrixFilter extends SimpleFilter{

		private int mUInputImageTexture2Handle;
		private int mTexture2 = OpenGLUtils.NO_TEXTURE;
		private MatrixState mMatrix = new MatrixState();
		private float tx;
		private float ty;
		private float tz;
		private float r;
		public CustomMatrixFilter(String vertexShader, String fragmentShader) {
			super(vertexShader, fragmentShader);
			mMatrix.setInitStack();
		}
		
		@Override
		public void onViewChange(int width, int height) {
			super.onViewChange(width, height);
		   // Example: a 1080x1920 view gives ratio 0.5625, so the frustum spans -0.5625..0.5625
		   // across and -1..1 up, matching the view's shape.
		   float ratio = (float) width / height;
		   
		   //设置沿Z轴正向位移1
		   mMatrix.setCamera(0, 0, 1f, 0f, 0f, 0f, 0f, 1.0f, 0.0f);
		   mMatrix.setProjectFrustum(-ratio, ratio, -1, 1, 1, 4);
		}
		@Override
		public void onInited() {
			super.onInited();
			mUInputImageTexture2Handle = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
			// The upload is queued rather than done here, and the bitmap reference is dropped
			// after it so the multiply texture is made only once.
			addTaskRunOnDraw(new Runnable() {
				
				@Override
				public void run() {
					mTexture2 = OpenGLUtils.loadTexture(mMultiplyBitmap, mTexture2);
					mMultiplyBitmap = null;
				}
			});
		}
		@Override
		public void destroy() {
			super.destroy();
			OpenGLUtils.deleteTexture(mTexture2);
		}
		@Override
		public void onPreDrawArray() {
			super.onPreDrawArray();
			// Unit 2 holds the multiply image; the sampler uniform receives the unit number, not
			// the texture id.
			GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture2);
			GLES20.glUniform1i(mUInputImageTexture2Handle, 2);
		}
		@Override
		public void setTranslate(float translateX, float translateY,
				float translateZ) {
			// Only stored; the superclass translate is not called, because onDraw builds the
			// matrix itself.
			tx = translateX;
			ty = translateY;
			tz = translateZ;
		}
		@Override
		public void setRoatation(float rotation) {
			super.setRoatation(rotation);
			r= rotation;
		}
		
		@Override
		public void onDraw(int textureLocation, FloatBuffer cubeBuffer,
				FloatBuffer textureBuffer) {
			// Push and pop keep the base stack set up by setInitStack and onViewChange unchanged
			// between quads; only x and y translate, with depth fixed at 0.
			mMatrix.pushMatrix();
			mMatrix.translate(tx, ty, 0);
			mMatrix.rotate(r, 0, 0, 1);
			setTransformMatrix(mMatrix.getFinalMatrix());
			super.onDraw(textureLocation, cubeBuffer, textureBuffer);
			mMatrix.popMatrix();
		}
	}
	
	
	@Override
	public void init() {
		super.init();
		mNormalFilter.init();
	}
	
	
	/**
	 * Positions live in the -1..1 range the animation wraps within; rotation stays in [0, 360)
	 * after each tick.
	 */
	class BlendInfo{
		public int texture;
		public int blendWidth;
		public int blendHeight;
		public float blendRotation;
		public float blendTranslateX;
		public float blendTranslateY;
		public float blendTranslateZ;
		/**
		 * Per-second rates; each tick adds rate/FPS. fillBlendInfo leaves translateXPerSecond at
		 * 0, so quads drift only in y and z.
		 */
		public float rotationPerSecond;
		public float translateXPerSecond;
		public float translateYPerSecond;
		public float translateZPerSecond;
	}
	
	/**
	 * Replaces all quad state with count fresh entries; count must be at least one before bitmaps
	 * are applied, as fillBlendInfo reads the first entry.
	 */
	public void setBlendCount(int count){
		mBlendInfos = new BlendInfo[count];
		for (int i = 0; i < count; i++) {
			mBlendInfos[i] = new BlendInfo();
		}
	}
	
	/**
	 * Only records the bitmaps; textures are created on the next onDraw, and a second call before
	 * that draw replaces the pending set.
	 */
	public void setBlendBitmap(Bitmap...bitmaps){
		mInitBlendTask = new InitBlendTask();
		mInitBlendTask.bitmaps = bitmaps;
	}
	
	private class InitBlendTask implements Runnable{
		public Bitmap[] bitmaps;
		@Override
		public void run() {
			// The textures of an earlier call are deleted here, on the GL thread.
			if (mBlendTextures != null)
				OpenGLUtils.deleteTexture(mBlendTextures);
			// At least one bitmap is needed, since fillBlendInfo picks an index with
			// nextInt(length), which throws for zero.
			mBlendTextures = new int[bitmaps.length];
			for (int i = 0; i < bitmaps.length; i++) {
				Bitmap bitmap = bitmaps[i];
				int texture = OpenGLUtils.loadTexture(bitmap, OpenGLUtils.NO_TEXTURE);
				mBlendTextures[i] = texture;
			}
			// Quad state is refilled only after all textures exist, because it copies ids from
			// mBlendTextures.
			fillBlendInfo(bitmaps);
		}
	}
	
	
	private void fillBlendInfo(Bitmap[] bitmaps) {
		Random random = new Random();
		for (BlendInfo blendInfo : mBlendInfos) {
			// Each quad picks a bitmap at random, so bitmaps may repeat or go unused.
			int textureIndex = random.nextInt(mBlendTextures.length);
			Bitmap bitmap = bitmaps[textureIndex];
			blendInfo.texture = mBlendTextures[textureIndex];
			blendInfo.blendWidth = bitmap.getWidth();
			blendInfo.blendHeight = bitmap.getHeight();
			// nextFloat()*2 - 1 maps [0,1) to [-1,1); for example 0.25 gives -0.5.
			blendInfo.blendTranslateX = random.nextFloat()*2 - 1;
			blendInfo.blendTranslateY = random.nextFloat()*2 - 1;
			blendInfo.blendTranslateZ = random.nextFloat()*2 - 1;
			blendInfo.blendRotation = random.nextFloat()*360;
			// From 0 to 89 per second; with FPS 60, a rate of 45 adds 0.75 per tick.
			blendInfo.rotationPerSecond = random.nextInt(90);
			// |x - 0.5| yields [0, 0.5]; for example 0.8 gives 0.3 per second, or 0.005 per tick.
			blendInfo.translateYPerSecond= Math.abs(random.nextFloat() - 0.5f);
			blendInfo.translateZPerSecond =  Math.abs(random.nextFloat() - 0.5f);
		}
		// All quads share the first entry's bitmap size, even when they show other bitmaps.
		mDrawObject.setBlendSize(mBlendInfos[0].blendWidth, mBlendInfos[0].blendHeight);
	}

	@Override
	public void destroy() {
		super.destroy();
		// The animation thread is told to stop before GL objects are released; it exits after its
		// current sleep.
		endAnimation();
		mNormalFilter.destroy();
		deleteFrameBuffer();
		if (mBlendTextures != null)
			OpenGLUtils.deleteTexture(mBlendTextures);
	}
	
	public void startAnimation(){
		// A running thread is kept; an ended one is replaced, since a Java Thread cannot be
		// started twice.
		if (mAnimationThread == null || mAnimationThread.isEnded()) {
			mAnimationThread = new AnimationThread();
			mAnimationThread.start();
		}
	}
	
	/**
	 * Only sets the flag and returns without waiting for the thread to exit.
	 */
	public void endAnimation(){
		if (mAnimationThread != null && !mAnimationThread.isEnded())
			mAnimationThread.end();
	}
	
	class AnimationThread extends Thread{
		private volatile boolean isEnd = false;
		@Override
		public void run() {
			super.run();
			// Each pass moves every quad by one tick and reads mBlendInfos, so setBlendCount must
			// have run before startAnimation.
			while (!isEnd) {
				for (BlendInfo blendInfo : mBlendInfos) {
					blendInfo.blendTranslateX += blendInfo.translateXPerSecond/FPS;
					blendInfo.blendTranslateY += blendInfo.translateYPerSecond/FPS;
					blendInfo.blendTranslateZ += blendInfo.translateZPerSecond/FPS;
					blendInfo.blendRotation += blendInfo.rotationPerSecond/FPS;
					blendInfo.blendRotation %= 360;
					// A coordinate reaching 1 jumps back to -1, so a quad leaving one edge
					// reappears at the other; rates are never negative, so no lower bound is
					// checked.
					if (blendInfo.blendTranslateY >= 1) {
						blendInfo.blendTranslateY = -1;
					}
					if (blendInfo.blendTranslateX >= 1) {
						blendInfo.blendTranslateX = -1;
					}
					if (blendInfo.blendTranslateZ >= 1) {
						blendInfo.blendTranslateZ = -1;
					}
				}
				
				try {
					// ON_SECOND/FPS is integer division, 1000/60 = 16 ms, so ticks run near 62 a
					// second, slightly faster than the per-second rates state.
					sleep(ON_SECOND/FPS);
				} catch (InterruptedException e) {
					// An interrupt does not stop the loop; only end() does.
					e.printStackTrace();
				}
			}
		}
		
		public void end(){
			isEnd = true;
		}
		
		public boolean isEnded(){
			return isEnd;
		}
	}
	
	/**
	 * Holds one quad's vertex and texture-coordinate buffers, sized from the blend bitmap relative
	 * to the view.
	 */
	static class TextureAnimationObject{

		private final int FLOAT_SIZE = 4;
		private FloatBuffer mVertexBuffer;
		private FloatBuffer mTextureCoordinateBuffer;
		private float mBlendWidth;
		private float mBlendHeight;
		private int mViewWidth;
		private int mViewHeight;
		
		public TextureAnimationObject(){
			initTextureCoordinate();
		}
		
		private void initTextureCoordinate() {
			// Pairs with the vertex order top-left, bottom-left, top-right, bottom-right, so
			// texture row 0 maps to the top.
			float[] textureCoordinate = {0, 0, 0, 1, 1, 0, 1, 1};
			mTextureCoordinateBuffer = ByteBuffer.allocateDirect(textureCoordinate.length * FLOAT_SIZE).order(ByteOrder.nativeOrder()).asFloatBuffer();
			mTextureCoordinateBuffer.put(textureCoordinate);
			mTextureCoordinateBuffer.position(0);
		}
		
		public void onViewChange(int width, int height){
			mViewWidth = width;
			mViewHeight = height;
			initVertexBuffer();
		}
		
		private void initVertexBuffer() {
			// Half-extents: a 540-pixel-wide bitmap in a 1080-wide view gives 0.5. Before the view
			// size is set, float division by 0 yields infinity or NaN instead of throwing, and
			// onViewChange rebuilds the buffer.
			float mBlendPercentX = mBlendWidth/mViewWidth;
			float mBlendPercentY = mBlendHeight/mViewHeight;
			float[] vertex = new float[]{
					-mBlendPercentX, mBlendPercentY,//左上
					-mBlendPercentX, -mBlendPercentY,//左下
					mBlendPercentX, mBlendPercentY,//右上
					mBlendPercentX, -mBlendPercentY//右下
			};
			// Direct native-order memory, as GL reads vertex arrays from outside the Java heap.
			mVertexBuffer = ByteBuffer.allocateDirect(vertex.length * FLOAT_SIZE).order(ByteOrder.nativeOrder()).asFloatBuffer();
			mVertexBuffer.put(vertex);
			mVertexBuffer.position(0);
		}
		
		/**
		 * The transform is set first because the filter's onDraw reads it when building the
		 * matrix.
		 */
		public void draw(AbsOpenGLImageFilter filter, BlendInfo blendInfo){
			filter.setRoatation(blendInfo.blendRotation);
			filter.setTranslate(blendInfo.blendTranslateX, blendInfo.blendTranslateY, blendInfo.blendTranslateZ);
			filter.onDraw(blendInfo.texture, mVertexBuffer, mTextureCoordinateBuffer);
		}
		
		public void setBlendSize(float blendWidth, float blendHeight) {
			mBlendWidth = blendWidth;
			mBlendHeight = blendHeight;
			initVertexBuffer();
		}
		
	}

	@Override
	public void onViewChange(int width, int height) {
		super.onViewChange(width, height);
		mViewWidth = width;
		mViewHeight = height;
		mNormalFilter.onViewChange(width, height);
		mDrawObject.onViewChange(width, height);
		// The framebuffer is rebuilt at the new size; the old one is deleted first so its GL
		// objects are released.
		deleteFrameBuffer();
		loadFrameBuffer();
	}
	
	private void deleteFrameBuffer(){
		OpenGLUtils.deleteFrameBuffer(mFrameBuffer, mFrameTexture);
	}
	
	private void loadFrameBuffer(){
		// Slot 0 holds the framebuffer id and slot 1 its color texture.
		int[] buffer = OpenGLUtils.loadFrameBuffer(mViewWidth, mViewHeight);
		mFrameBuffer = buffer[0];
		mFrameTexture = buffer[1];
	}
	
	@Override
	public void onDraw(int textureLocation, FloatBuffer cubeBuffer,FloatBuffer textureBuffer) {
		// The pending upload runs here, on the GL thread, before quads are drawn so their textures
		// and state exist.
		if (mInitBlendTask != null) {
			mInitBlendTask.run();
			mInitBlendTask = null;
		}
		drawOnFrameBuffer();
		// The offscreen result becomes the second input of the inherited blend draw.
		setBlendTexture(mFrameTexture);
		super.onDraw(textureLocation, cubeBuffer, textureBuffer);
	}

	private void drawOnFrameBuffer() {
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
		GLES20.glEnable(GLES20.GL_BLEND);
		// Additive blending: each quad adds its color times its alpha, so overlaps brighten; two
		// overlapping opaque 0.4 reds give 0.8.
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
		// Clears to opaque black so the frame starts empty; black adds nothing under this blend.
		GLES20.glClearColor(0, 0, 0, 1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		for (BlendInfo blendInfo : mBlendInfos) {
			mDrawObject.draw(mNormalFilter,blendInfo);
		}
		// Blending is turned off and framebuffer 0 rebound, so the following blend draw goes to
		// the default target without blending.
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}
}
