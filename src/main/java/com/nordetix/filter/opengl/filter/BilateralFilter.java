/*
 * Runs a bilateral blur shader pair loaded from raw resources by name. Before each draw it passes
 * a texel offset along one axis and a distance normalization factor taken from the spec intensity.
 * The offset runs along the width unless the absolute rotation is 90 or 270, when it runs along
 * the height.
 */
package com.nordetix.filter.opengl.filter;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import com.nordetix.filter.opengl.utils.OpenGLUtils;

import java.io.IOException;

/**
 * 双边模糊滤镜
 */

public class BilateralFilter extends AbsOpenGLImageFilter{

	public BilateralFilter(Context context) throws IOException {
		// Resource ids are resolved by name at run time with getIdentifier, so these raw files
		// must exist in the app's package.
		super(OpenGLUtils.loadRawSource(context, context.getResources().getIdentifier("com_nordetix_filter_vertex_shader_bilateral", "raw", context.getPackageName())), 
				OpenGLUtils.loadRawSource(context, context.getResources().getIdentifier("com_nordetix_filter_fragment_shader_bilateral", "raw", context.getPackageName())));
	}

	private int muTexelWidthOffsetHandle;
	private int muTexelHeightOffsetHandle;
	private int muDistanceNormalizationFactorHandle;
	private float mTextelWidthOffset;
	private float mTextelHeightOffset;
	private float mDistanceNormalizationFactor;
	private int mWidth;
	private int mHeight;
	private float mSpecIntensity;
	
	/**
	 * The angle is ignored; orientation enters only through getRotation in onPreDrawArray.
	 */
	@Override
	public void setTextureAngle(int angle) {
	}
	
	@Override
	public void onPreDrawArray() {
		float rotation = Math.abs(getRotation());
		float texelWidthOffset;
		float texelHeightOffset;
		// Example: rotation -90 becomes 90 after abs, so the offset moves to the height axis.
		if(rotation != 90 && rotation != 270){
			texelWidthOffset = 0.0045955884f;
			texelHeightOffset = 0;
		}else{
			texelWidthOffset = 0;
			texelHeightOffset = 0.0045955884f;
		}
		GLES20.glUniform1f(muTexelHeightOffsetHandle, texelHeightOffset);
		GLES20.glUniform1f(muTexelWidthOffsetHandle, texelWidthOffset);
		// The last value from setSpecIntensity, 0 until it is first set.
		GLES20.glUniform1f(muDistanceNormalizationFactorHandle, mSpecIntensity);
	}
	
	@Override
	public void onInited() {
		// The handles must be looked up here, before onPreDrawArray uses them.
		muTexelWidthOffsetHandle = GLES20.glGetUniformLocation(getProgram(), "texelWidthOffset");
		muTexelHeightOffsetHandle = GLES20.glGetUniformLocation(getProgram(), "texelHeightOffset");
		muDistanceNormalizationFactorHandle = GLES20.glGetUniformLocation(getProgram(), "distanceNormalizationFactor");
	}
	
	@Override
	public void onTextureSizeChange(int widht, int height) {
		super.onTextureSizeChange(widht, height);
		this.mWidth = widht;
		this.mHeight = height;
	}
	
	@Override
	public void setSpecIntensity(float specIntensity) {
		super.setSpecIntensity(specIntensity);
		mSpecIntensity = specIntensity;
		Log.e("OPGL2.0_TAG", "spec intensity is " + specIntensity);
	}
}
