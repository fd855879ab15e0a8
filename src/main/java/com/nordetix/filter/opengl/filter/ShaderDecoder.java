package com.nordetix.filter.opengl.filter;

import android.content.Context;

import java.io.InputStream;

/**
 * Turns a packaged shader resource that the caller ships encoded into GLSL source. The caller
 * hands it in through FilterOptions.
 */
public interface ShaderDecoder {

    String decode(Context context, InputStream is);
}
