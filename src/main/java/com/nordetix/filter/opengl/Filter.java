/*
 * Base of all filters: holds the index that identifies a filter, its options, and a progress pair,
 * the value the UI sets and the intensity derived from it. The static factories build a filter,
 * load the JSON config for its index from a raw resource (cached by index), then call setConfig,
 * which reads the optional progress range before handing the whole object to the subclass's
 * onConfig.
 */
package com.nordetix.filter.opengl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.nordetix.filter.opengl.utils.OpenGLUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Filter implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    /**
     * UI progress, 0 to 100, as given to setFilterProgress.
     */
    private int filterProgress = 100;
    /**
     * Intensity after mapping into the configured range; starts at 100 and is overwritten by the
     * config's default.
     */
    private int realProgress = 100;
    private int progressStartValue = 0, progressEndValue = 100;
    
    //filter index
    private int filterIndex;
    private FilterOptions mOpts;
    
    public static Filter getFilterByIndex(Context ct, int filterIndex) throws Resources.NotFoundException, Exception
    {
        return getFilter(ct, filterIndex, null);
    }
    
    public static Filter getFilterByIndex(Context ct, int filterIndex, FilterOptions options) throws Resources.NotFoundException, Exception
    {
        return getFilter(ct, filterIndex, options);
    }
    
    /**
     * Both public getFilterByIndex overloads land here; the filter is always an
     * OpenGLFreedomFilter marked as not downloaded, and its config is loaded before setConfig is
     * called.
     */
    private static Filter getFilter(Context ct, int filterIndex, FilterOptions options) throws Resources.NotFoundException, Exception
    {
        OpenGLFilter filter = null;
        Log.e("FILTER", "START INIT FILTER " + filterIndex);
        filter = new OpenGLFreedomFilter(filterIndex, false, options);
        String config = getConfig(ct, filterIndex);
        filter.setConfig(ct, config);
        Log.e("FILTER", "INIT FILTER OVER " + filterIndex);
        return filter;
    }
    
    /**
     * Same steps as getFilter but builds an OpenGLRetricaFilter and passes no options.
     */
    public static Filter getRetricaFilter(Context ct, int filterIndex) throws Resources.NotFoundException, Exception
    {
        OpenGLFilter filter = null;
        Log.e("FILTER", "START INIT FILTER " + filterIndex);
        filter = new OpenGLRetricaFilter(filterIndex, false, null);
        String config = getConfig(ct, filterIndex);
        filter.setConfig(ct, config);
        Log.e("FILTER", "INIT FILTER OVER " + filterIndex);
        return filter;
    }
    
    public Filter(int filterIndex)
    {
        this(filterIndex, null);
    }
    
    public Filter(int filterIndex, FilterOptions opt)
    {
        this.filterIndex = filterIndex;
        mOpts = opt;
    }
    
    public int getFilterIndex()
    {
        return this.filterIndex;
    }
    
    public abstract boolean isLomoEnable();
    
    public abstract void setLomo(boolean enable);
    
    public abstract boolean isFilterProgressAble();
    
    public abstract Bitmap filterBitmap(Context ct, Bitmap source, boolean recyleSource);
    
    public abstract Bitmap filterBitmap(Context ct, Bitmap source, boolean recyleSource, boolean hasAlpha);
    
    public abstract Bitmap filterBitmap(Context ct, Bitmap source, float rotation, RectF cropRect);
    
    public abstract Bitmap filterBitmap(Context ct, Bitmap source, float rotation, float orientation, RectF cropRect);
    
    /**
     * 设置滤镜强度(0-100)。(原始强度，非真实强度)
     *  
     * @param progress 强度.
     */
    public void setFilterProgress(int progress)
    {
        // Stores the mapped value rounded to an int, e.g. range 20 to 80 and progress 25 gives 20
        // + 60 * 0.25 = 35.
        realProgress = Math.round(calculateProgress(progress));
        filterProgress = progress;
    }
    
    private float calculateProgress(int progress)
    {
        return progressStartValue + (progressEndValue - progressStartValue) * ((float) progress / 100f);
    }
    
    public int getFilterProgress()
    {
        return filterProgress;
    }
    
    /**
     * 用于取值, 不考虑MAX值
     */
    public float getRealProgress()
    {
        return realProgress;
    }
    
    /**
     * Looks up a string resource by a name built from the index; when no such name exists the
     * identifier is 0 and getString throws Resources.NotFoundException.
     */
    public static String getFilterInitParams(Context ct, int index)
    {
        return ct.getString(ct.getResources().getIdentifier("com_nordetix_filter_init_params_" + index, "string", ct.getPackageName()));
    }
    
    protected abstract void onConfig(Context ct, JSONObject config) throws JSONException;
    
    public void setConfig(Context ct, String config) throws JSONException
    {
        JSONObject obj = new JSONObject(config);
        JSONObject object = null;
        
        // Without progressConfig the defaults stay: range 0 to 100, both progress values 100.
        if(obj.has("progressConfig"))
        {
            object = obj.getJSONObject("progressConfig");
            if(object != null)
            {
                int startprogress = object.optInt("startProgress", 0), endprogress = object.optInt("endProgress", 100), defprogress = object.optInt("defaultProgress", 100);
                progressStartValue = startprogress;
                progressEndValue = endprogress;
                realProgress = defprogress;
                // Inverts the mapping so the UI shows where the default sits in the range, e.g.
                // start 20, end 80, default 50 gives (30 / 60) * 100 = 50.
                filterProgress = (int) ((float) (defprogress - startprogress) / (endprogress - startprogress) * 100f);
            }
        }
        // onConfig runs whether or not progressConfig exists, and gets the whole JSON object.
        onConfig(ct, obj);
    }
    
    /**
     * Shared by every filter and every Context; once an index's raw config is found it is not read
     * again.
     */
    private static SparseArray<String> mCachedConfigs = new SparseArray<String>();
    
    public final static String getConfig(Context ct, int filterIndex) throws Resources.NotFoundException, Exception
    {
        String id = mCachedConfigs.get(filterIndex);
        // A missing entry and a cached empty string both trigger a lookup. When no raw resource
        // has the name, null is returned and nothing is cached, so the next call looks again.
        if(TextUtils.isEmpty(id))
        {
            String sId = "com_nordetix_filter_config_" + filterIndex;
            int index = ct.getResources().getIdentifier(sId, "raw", ct.getPackageName());
            if(index != 0)
            {
                id = OpenGLUtils.loadRawSource(ct, index);
                mCachedConfigs.put(filterIndex, id);
            }
        }
        return id;
    }
}
