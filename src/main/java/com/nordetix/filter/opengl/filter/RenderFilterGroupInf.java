/*
 * A filter made of filters: an intensity per member index, a member count and the list of members.
 */
package com.nordetix.filter.opengl.filter;

import java.util.List;

public interface RenderFilterGroupInf extends RenderFilterInf {

    void setSpecIntensity(int index, float intensity);

    int getFilterCount();

    List<RenderFilterInf> getFilters();
}
