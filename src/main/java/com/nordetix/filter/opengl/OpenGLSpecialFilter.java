/*
 * Wraps a SpecialFilter and hands out whatever its getFilter returns as the render filter. JSON
 * config is ignored, progress control is reported as available, and lomo is unsupported.
 */
package com.nordetix.filter.opengl;

import android.content.Context;

import com.nordetix.filter.opengl.filter.RenderFilterInf;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenGLSpecialFilter extends OpenGLFilter {
	private SpecialFilter mFilter;

	private static final long serialVersionUID = 1L;
	
	public OpenGLSpecialFilter(SpecialFilter filter) {
		super(-1, false);
		mFilter = filter;
	}

	@Override
	public RenderFilterInf getOpenGLFilter(Context context)
			throws Exception {
		// Delegates on every call; whether a new filter is returned each time depends on
		// SpecialFilter.
		return mFilter.getFilter();
	}

	@Override
	public boolean isFilterProgressAble() {
		return true;
	}

	@Override
	protected void onConfig(Context context, JSONObject jsonObject)
			throws JSONException {
	}

	@Override
	public boolean isLomoEnable() {
		return false;
	}

	@Override
	public void setLomo(boolean isOpen) {
	}
}
