/*
 * Blends the image with either one bitmap or a frame sequence by instantiating the given
 * BlendFilter class and passing it the stored settings each time a render filter is built. The two
 * setBlendBitmap overloads clear each other, so at most one source is set; with neither, the
 * filter gets no blend bitmap.
 */
package com.nordetix.filter.opengl;

import android.content.Context;
import android.graphics.Bitmap;

import com.nordetix.filter.opengl.filter.BlendFilter;
import com.nordetix.filter.opengl.filter.RenderFilterInf;

/**
 * 以图片作为融合方案的filter
 */
public class OpenGLBlendFilter extends OpenGLFilter
{

    private static final long serialVersionUID = 1L;
    //融合的Bitmap
    private Bitmap mBlendBitmap;
    private Bitmap[] mBlendBitmaps;
    private int mSpaceTime;
    /**
     * Instantiated with newInstance, so the class needs an accessible no-argument constructor;
     * failures propagate out of getOpenGLFilter.
     */
    private Class<? extends BlendFilter> mFilterClass;
    private boolean mIsNeedCropToFitTexture;
    
    private boolean isSwap = false;

    public OpenGLBlendFilter(Class<? extends BlendFilter> filterClazz)
    {
        super(-1, false);
        this.mFilterClass = filterClazz;
    }

    @Override
    protected RenderFilterInf getOpenGLFilter(Context context) throws Exception
    {
        BlendFilter filter = mFilterClass.newInstance();
        //设置是否裁剪输入以适应texture
        filter.setNeedCropToFit(mIsNeedCropToFitTexture);
        filter.setSwap(isSwap);
        if(mBlendBitmap != null)
        {
            filter.setBlendBitmap(mBlendBitmap);
        }
        else if(mBlendBitmaps != null)
        {
            filter.setBlendBitmap(mBlendBitmaps, mSpaceTime);
        }
        return filter;
    }
    
    /**
     * On any exception the input bitmap is returned unchanged; a rendered output is marked as
     * having no alpha.
     */
    @Override
    public Bitmap filterBitmap(Context ct, Bitmap source, boolean recyleSource)
    {
        try
        {
            source = doFilter(ct, getRenderFilter(ct), source, false);
        }
        catch( Exception e)
        {
            e.printStackTrace();
        }
        return source;
    }
    
    @Override
    public boolean isFilterProgressAble()
    {
        return true;
    }
    
    /**
     * 设置融合的bitmap
     * 
     * @param b
     */
    public void setBlendBitmap(Bitmap b)
    {
        mBlendBitmaps = null;
        mBlendBitmap = b;
    }

    //设置融合序列图的bitmap
    /**
     * @param bitmaps
     * @param duration
     *            播放一帧耗时
     */
    public void setBlendBitmap(Bitmap[] bitmaps, int duration)
    {
        mBlendBitmap = null;
        mBlendBitmaps = bitmaps;
        // Time per frame, stored only together with a sequence.
        mSpaceTime = duration;
    }

    /**
     * 设置是否将图片裁剪以适应blend bitmap
     * 
     * @param isCrop
     */
    public void setNeedCropToFitTexture(boolean isCrop)
    {
        this.mIsNeedCropToFitTexture = isCrop;
    }
    
    public void setSwap(boolean isSwap)
    {
        this.isSwap = isSwap; 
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
