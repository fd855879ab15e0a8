/*
 * Keeps seven integer image adjustments, set only through setters, and on each getOpenGLFilter
 * call builds a new ImageAdjustFilter with every value divided by 100. Brightness, contrast,
 * saturation and temperature default to 100, which becomes 1.0f. Sharpen, blur and vignette
 * default to 0, which becomes 0.0f. JSON config is ignored, and the filter reports no progress
 * control and no lomo.
 */
package com.nordetix.filter.opengl;

import android.content.Context;

import com.nordetix.filter.opengl.filter.ImageAdjustFilter;
import com.nordetix.filter.opengl.filter.RenderFilterInf;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenGLImageAdjustFilter extends OpenGLFilter {

	
	/**
	 * Values are on a percentage scale: 100 maps to 1.0f when handed to ImageAdjustFilter.
	 */
	private static final int BRIGHTNESS_DEFAULT = 100;
	private static final int SATURATION_DEFAULT = 100;
	private static final int CONTRAST_DEFAULT = 100;
	private static final int TEMPERATURE_DEFAULT = 100;
	private static final int SHARPEN_DEFAULT = 0;
	private static final int BLUR_DEFAULT = 0;
	private static final int VIGNETTE_DEFAULT = 0;
	
	private int mBrightness = BRIGHTNESS_DEFAULT;
	private int mContrast = CONTRAST_DEFAULT;
	private int mSaturation = SATURATION_DEFAULT;
	private int mTemperature = TEMPERATURE_DEFAULT;

	private int mBlur = BLUR_DEFAULT;
	private int mSharpen = SHARPEN_DEFAULT;

	private int mVignette = VIGNETTE_DEFAULT;
	
	/**
	 * Null when the no-argument constructor is used; it is passed to ImageAdjustFilter unchanged.
	 */
	private FilterOptions mOpts;

	private static final long serialVersionUID = 1L;
	
	public OpenGLImageAdjustFilter() {
		this(null);
	}

	public OpenGLImageAdjustFilter(FilterOptions opts) {
		// Every instance uses the fixed index -100 and is never treated as downloaded.
		super(-100, false);
		mOpts = opts;
	}

	@Override
	public RenderFilterInf getOpenGLFilter(Context context) throws Exception {
		// A fresh filter is built per call, so a setter called later only affects filters built
		// after it. For example, setContrast(150) gives setContrast(1.5f).
		ImageAdjustFilter adjustFilter = new ImageAdjustFilter(context, mOpts);
		adjustFilter.setBrightness(mBrightness / 100.0f);
		adjustFilter.setBlur(mBlur / 100.0f);
		adjustFilter.setContrast(mContrast/ 100.0f);
		adjustFilter.setSaturation(mSaturation/ 100.0f);
		adjustFilter.setSharpen(mSharpen/ 100.0f);
		adjustFilter.setTemperature(mTemperature / 100.0f);
		adjustFilter.setVignette(mVignette / 100.0f);
		return adjustFilter;
	}

	@Override
	public boolean isFilterProgressAble() {
		return false;
	}

	/**
	 * Left empty on purpose: adjustments come only from the setters.
	 */
	@Override
	protected void onConfig(Context context, JSONObject jsonObject) throws JSONException {
	}
	
	/**
	 * None of the setters checks a range; any int is stored and scaled by 1/100 later.
	 */
	public void setBrightness(int brightness) {
		mBrightness = brightness;
	}

	public void setContrast(int contrast) {
		mContrast = contrast;
	}

	public void setSaturation(int saturation) {
		mSaturation = saturation;
	}

	public void setTemperature(int temperature) {
		mTemperature = temperature;
	}

	public void setSharpen(int sharpen) {
		mSharpen = sharpen;
	}

	public void setBlur(int blur) {
		mBlur = blur;
	}
	
	public void setVignette(int vignette) {
		mVignette = vignette;
	}

	@Override
	public boolean isLomoEnable() {
		return false;
	}

	@Override
	public void setLomo(boolean isOpen) {
	}

}
