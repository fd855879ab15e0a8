package com.nordetix.filter.opengl;

import com.nordetix.filter.opengl.filter.RenderFilterInf;

/**
 * A caller's own render filter, wrapped by OpenGLSpecialFilter.
 */
public interface SpecialFilter {

    RenderFilterInf getFilter();
}
