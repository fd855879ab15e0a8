/*
 * Variant of the config-driven filter that reads its JSON config from a bundled raw resource while
 * being constructed, so it needs a Context up front. It builds a ThreeDFilter and can then
 * override that filter's GB and red colors.
 */
package com.nordetix.filter.opengl;

import android.content.Context;
import android.content.res.Resources;

import com.nordetix.filter.opengl.filter.FreedomFilter;
import com.nordetix.filter.opengl.filter.RenderFilterInf;
import com.nordetix.filter.opengl.filter.ThreeDFilter;
import com.nordetix.filter.opengl.utils.OpenGLUtils;

import java.io.IOException;

import org.json.JSONException;

public class OpenGLThreeDFilter extends OpenGLFreedomFilter {
	/**
	 * 0 means "not set", so a color whose int value is 0 can never be applied.
	 */
	private int mGBColor = 0;;
	private int mRedColor = 0;;

	private static final long serialVersionUID = 1L;
	
	public OpenGLThreeDFilter(Context context, FilterOptions options, int gbColor, int redColor) throws JSONException, IOException {
		// Loads the config first; the colors are stored only after that.
		this(context, options);
		mGBColor = gbColor;
		mRedColor = redColor;
	}

	public OpenGLThreeDFilter(Context context, FilterOptions options) throws JSONException, IOException {
		super(-1, false, options);

		// The config comes from the raw resource named com_nordetix_3d_filter_config in the app
		// package. getIdentifier gives 0 when it is absent.
		int resId = context.getResources().getIdentifier("com_nordetix_3d_filter_config", "raw", context.getPackageName());
		setConfig(context, OpenGLUtils.loadRawSource(context, resId));
	}

	@Override
	protected FreedomFilter createFilter(Context context)
			throws Resources.NotFoundException, Exception {
		// Must return a ThreeDFilter, because getRenderFilter casts the result to that type.
		return new ThreeDFilter(getVertextShaderSource(context), getFragmentShaderSource(context));
	}

	@Override
	public RenderFilterInf getRenderFilter(Context context)
			throws Exception {
		// The cast holds only while the base getRenderFilter returns the filter made by
		// createFilter; anything else throws ClassCastException.
		ThreeDFilter filter = (ThreeDFilter) super.getRenderFilter(context);
		if (mGBColor != 0) {
			filter.setColorGB(mGBColor);
		}
		if (mRedColor != 0) {
			filter.setColorRed(mRedColor);
		}
		
		return filter;
	}

	@Override
	public boolean isFilterProgressAble() {
		return false;
	}

	/**
	 * setLomo is not overridden, so the parent still records the flag even though lomo is reported
	 * as disabled.
	 */
	@Override
	public boolean isLomoEnable() {
		return false;
	}
}
