/*
 * Builds an image-adjust render filter from four integer settings, each where 100 means the
 * default and the value is divided by 100 before use, so 150 becomes 1.5. It reads nothing from
 * the JSON config and reports no progress or lomo support.
 */
package com.nordetix.filter.opengl;

import android.content.Context;

import com.nordetix.filter.opengl.filter.ImageAdjustFilter;
import com.nordetix.filter.opengl.filter.RenderFilterInf;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @description 图像调整的Filter
 */
public class OpenGLAdjustFilter extends OpenGLFilter
{
    
    private static final long serialVersionUID = 1L;
    
    private static final int BRIGHTNESS_DEFAULT = 100;
  
    private static final int CONTRAST_DEFAULT = 100;

    private static final int SATURATION_DEFAULT = 100;

    private static final int TEMPERATURE_DEFAULT = 100;
  
    private int mBrightness = BRIGHTNESS_DEFAULT;

    private int mContrast = CONTRAST_DEFAULT;

    private int mSaturation = SATURATION_DEFAULT;

    private int mTemperature = TEMPERATURE_DEFAULT;

    /**
     * Kept here because the super call passes no options to the base class; only ImageAdjustFilter
     * receives them.
     */
    private FilterOptions mOpts;

    public OpenGLAdjustFilter()
    {
        this(null);
    }

    public OpenGLAdjustFilter(FilterOptions opts)
    {
        // Index -100 is what equals and hashCode compare, so every adjust filter equals every
        // other one whatever its settings.
        super(-100, false);
        mOpts = opts;
    }

    @Override
    public boolean isFilterProgressAble()
    {
        return false;
    }

    @Override
    public RenderFilterInf getOpenGLFilter(Context context) throws Exception
    {
        ImageAdjustFilter.AdjustFilter filter = new ImageAdjustFilter.AdjustFilter(context, mOpts);
        filter.setBrightness(mBrightness / 100f);
        filter.setContrast(mContrast / 100f);
        filter.setSaturation(mSaturation / 100f);
        filter.setTemperature(mTemperature / 100f);
        return filter;
    }

    @Override
    protected void onConfig(Context ct, JSONObject config) throws JSONException
    {}
    
    public void setBrightness(int brightness)
    {
        mBrightness = brightness;
    }

    public void setContrast(int contrast)
    {
        mContrast = contrast;
    }

    public void setSaturation(int saturation)
    {
        mSaturation = saturation;
    }

    public void setTemperature(int temperatureProgress)
    {
        mTemperature = temperatureProgress;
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
