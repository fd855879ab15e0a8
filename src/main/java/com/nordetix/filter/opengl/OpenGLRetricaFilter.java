/*
 * Variant of the config-driven frame filter whose GL filter is a RetricaLookupFilter. Its shaders
 * are loaded from bundled raw resources, and a fixed bundled lookup image is bound as
 * "inputImageTexture2", instead of using the configured shader sources.
 */
package com.nordetix.filter.opengl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nordetix.filter.opengl.filter.FreedomFilter;
import com.nordetix.filter.opengl.filter.RetricaLookupFilter;
import com.nordetix.filter.opengl.utils.OpenGLUtils;

public class OpenGLRetricaFilter extends OpenGLFreedomFilter {

	private static final long serialVersionUID = 1L;

	public OpenGLRetricaFilter(int index, boolean isDownload, FilterOptions options) {
		super(index, isDownload, options);
	}

	@Override
	protected FreedomFilter createFilter(Context context)
			throws Resources.NotFoundException, Exception {
		FreedomFilter filter = new RetricaLookupFilter(OpenGLUtils.loadRawSource(context,
				R.raw.retrica_lookup_vertext),
				OpenGLUtils.loadRawSource(context, R.raw.retrica_lookup_fragment_filter));
		// The parent's getOpenGLFilter still applies lomo, special arguments and any configured
		// textures after this returns.
		filter.setTexture(new String[] { "inputImageTexture2" },
				new Bitmap[] { BitmapFactory.decodeResource(context.getResources(), R.drawable.lookup_wi_classic) });
		return filter;
	}

}
