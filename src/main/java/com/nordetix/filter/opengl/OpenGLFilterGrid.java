/*
 * Builds each child's render filter in array order, including each child's own intensity, mappings
 * and border, and hands the list to FilterGrid; the grid itself has index -1 and reports no
 * progress or lomo support.
 */
package com.nordetix.filter.opengl;

import android.content.Context;

import com.nordetix.filter.opengl.filter.FilterGrid;
import com.nordetix.filter.opengl.filter.RenderFilterInf;

import java.util.ArrayList;
import java.util.List;

/**
 * 此滤镜集合，将子滤镜以田字排列
 */
public class OpenGLFilterGrid extends OpenGLFilter
{
    
    private static final long serialVersionUID = 1L;
    
    private OpenGLFilter[] mFilters;
    
    
    /**
     * Called with no arguments, the array is empty and FilterGrid receives an empty list.
     */
    public OpenGLFilterGrid(OpenGLFilter... filters)
    {
        super(-1, false);
        mFilters = filters;
    }

    @Override
    protected RenderFilterInf getOpenGLFilter(Context context) throws Exception
    {
        List<RenderFilterInf> filterInfs = new ArrayList<RenderFilterInf>();
        for(OpenGLFilter f : mFilters)
        {
            filterInfs.add(f.getRenderFilter(context));
        }
        return new FilterGrid(filterInfs);
    }

    @Override
    public boolean isFilterProgressAble()
    {
        return false;
    }

	@Override
	public boolean isLomoEnable()
	{
		return false;
	}

	@Override
	public void setLomo(boolean enable)
	{	
	}
}
