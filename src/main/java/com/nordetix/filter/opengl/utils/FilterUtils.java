/*
 * Makes a new filter group object for a BuiltInFilterGroup value: box blur, Gaussian blur or
 * unsharpen.
 */
package com.nordetix.filter.opengl.utils;

import android.content.Context;

import com.nordetix.filter.opengl.BuiltInFilterGroup;
import com.nordetix.filter.opengl.filter.BoxBlurFilter;
import com.nordetix.filter.opengl.filter.GaussianBlurFilter;
import com.nordetix.filter.opengl.filter.RenderFilterGroupInf;
import com.nordetix.filter.opengl.filter.UnsharpenFilter;

public class FilterUtils {
	public RenderFilterGroupInf getBuiltInFilterGroup(Context context, BuiltInFilterGroup filterGroup) {
        // Any value without a case leaves this null, so callers get null back. Each call builds a
        // new object, so groups are never shared.
        RenderFilterGroupInf filter = null;
        switch (filterGroup) {
            case BOX_BLUR:
                filter = new BoxBlurFilter();
                break;
            case GAUSSIAN_BLUR:
                filter = new GaussianBlurFilter();
                break;
            case UNSHARPEN:
                filter = new UnsharpenFilter();
                break;
			default:
				break;
        }
        return filter;
	}
}
