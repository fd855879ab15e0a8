/*
 * Turns a configured filter into an off-screen GPU render: getRenderFilter asks the subclass for a
 * RenderFilterInf and adds the intensity, extra vertex/texture mappings and border set on this
 * object, and doFilter draws the source into a PixelBuffer of the output size and reads the result
 * back as a bitmap. Shader sources come from raw resources or, for downloaded filters, from files,
 * optionally through the options' ShaderDecoder, and are cached in a static map by path. Identity
 * is the filter index alone.
 */
package com.nordetix.filter.opengl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.text.TextUtils;

import com.nordetix.filter.opengl.bean.TextureMapping;
import com.nordetix.filter.opengl.filter.RenderFilterInf;
import com.nordetix.filter.opengl.filter.ShaderDecoder;
import com.nordetix.filter.opengl.renderer.RCEGLFilterRender;
import com.nordetix.filter.opengl.utils.OpenGLUtils;
import com.nordetix.filter.opengl.utils.PixelBuffer;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class OpenGLFilter extends Filter
{
    
    private static final long serialVersionUID = 1L;
    
    private String mFragmentShaderSourcePath;
    private String fragmentShaderPath;
    private String vertextShaderPath;
    private boolean isDownload;// 是否为下载的滤镜
    /**
     * Copy of the options given to the constructor, used here to find the shader decoder.
     */
    private FilterOptions mOpts;
    
    private List<TextureMapping> mMappings = new ArrayList<TextureMapping>();

    /**
     * When set, the render filter gets border drawing turned on with these values.
     */
    private float[] mBoarder;
    
    public void setBoarder(float[] boarder){
        this.mBoarder = boarder;
    }
    
    public OpenGLFilter(int filterIndex, boolean isDownload)
    {
        this(filterIndex, isDownload, null);
    }

    public OpenGLFilter(int filterIndex, boolean isDownload, FilterOptions opt)
    {
        super(filterIndex, opt);
        this.isDownload = isDownload;
        this.mOpts = opt;
    }

    protected abstract RenderFilterInf getOpenGLFilter(Context context) throws Exception;
    
    /**
     * Each call builds a new render filter from the subclass, then applies state from this object;
     * intensity is applied only when isFilterProgressAble is true, and mappings only when at least
     * one was added.
     */
    public RenderFilterInf getRenderFilter(Context context) throws Exception
    {
        RenderFilterInf renderFilter = getOpenGLFilter(context);
        if(isFilterProgressAble())
        {
            renderFilter.setSpecIntensity(getRealProgress());//强度值在设置时已经经过处理，所以，取值时直接取值
        }
        if(!mMappings.isEmpty())
        {
            renderFilter.addVertextAndTextureCoordinate(mMappings);
        }
        if(mBoarder != null)
        {
            renderFilter.setBoarderEnable(true);
            renderFilter.setBoarder(mBoarder);
        }
        return renderFilter;
    }

    /**
     * 缓存glsl源码，因为频繁的读取IO操作需要很长的时间
     */
    protected static Map<String, String> mShaderSourceCache = new HashMap<String, String>();
    
    protected String getFragmentShaderSource(Context context) throws Resources.NotFoundException, Exception
    {
        return getShader(context, fragmentShaderPath);
    }


    protected String getVertextShaderSource(Context context) throws Resources.NotFoundException, Exception
    {
        return getShader(context, vertextShaderPath);
    }

    private String getShader(Context context, String shaderPath) throws Resources.NotFoundException, Exception
    {
        // The cache is static and keyed by path only, so it is shared by every filter instance;
        // empty or null results are not stored, so a failed load is retried on the next call.
        String source = mShaderSourceCache.get(shaderPath);
        if (TextUtils.isEmpty(source))
        {
            if (!isDownload)
            {
                source = loadPackagedShader(context, shaderPath);
            }
            else
            {
                source = loadDownloadedShader(context, shaderPath);
            }
            if (!TextUtils.isEmpty(source))
            {
                mShaderSourceCache.put(shaderPath, source);
            }
        }
        return source;
    }

    private String loadPackagedShader(Context context, String shaderPath) throws Resources.NotFoundException, Exception
    {
        String source = null;
        // Resolves the path as the name of a raw resource; the decoder, when the options provide
        // one, gets the opened stream, otherwise the raw text is read directly.
        int i = context.getResources().getIdentifier(shaderPath, "raw", context.getPackageName());
        if (mOpts != null)
        {
            ShaderDecoder d = mOpts.getShaderDecoder();
            if (d != null)
            {
                source = mOpts.getShaderDecoder().decode(context, context.getResources().openRawResource(i));
            }
            else
            {
                source = loadShaderSourceWithoutDecoder(context, i);
            }
        }
        else
        {
            source = loadShaderSourceWithoutDecoder(context, i);
        }
        return source;
    }

    /**
     * A downloaded filter's shader path is a file path, read through the options' decoder when one
     * is set, as a packaged shader is.
     */
    private String loadDownloadedShader(Context context, String shaderPath) throws Exception
    {
        return OpenGLUtils.loadShader(context, new FileInputStream(shaderPath), mOpts);
    }

    private String loadShaderSourceWithoutDecoder(Context context, int i) throws IOException
    {
        return OpenGLUtils.loadRawSource(context, i);
    }

    public boolean isDownload()
    {
        return this.isDownload;
    }

    //从文件或资源中加载Bitmap
    protected Bitmap getFilterBitmap(Context ct, String path)
    {
        // For downloaded filters path is a file path; otherwise it must be a decimal resource id,
        // and a non-numeric value throws NumberFormatException.
        Bitmap b = null;
        if (isDownload())
        {
            b = BitmapFactory.decodeFile(path);
        }
        else
        {
            b = BitmapFactory.decodeResource(ct.getResources(), Integer.parseInt(path));
        }
        return b;
    }

    protected Bitmap doFilter(Context ct, RenderFilterInf filter, Bitmap source, boolean hasAlpha)
    {
        return doFilter(ct, filter, source, 0, 0, new RectF(0, 0, 1, 1), hasAlpha);
    }

    protected Bitmap doFilter(Context ct, RenderFilterInf filter, Bitmap source, float ro, float deviceOrientation, RectF cropRect, boolean hasAlpha)
    {
        Bitmap b = null;
        //旋转90或270度时，宽高互换
        int rotateWidth = Math.round(source.getWidth() * Math.abs(cropRect.width())), rotateHeight = Math.round(source.getHeight() * Math.abs(cropRect.height()));
        float ro1 = Math.abs(ro);
        if((ro1 == 90 || ro1 == 270))
        {
            int w = rotateWidth;
            rotateWidth = rotateHeight;
            rotateHeight = w;
        }
        PixelBuffer buffer = new PixelBuffer(rotateWidth, rotateHeight);
        RCEGLFilterRender render = new RCEGLFilterRender(source, (int)ro, (int)deviceOrientation, cropRect);
        render.setFilter(filter);
        buffer.setRenderer(render);
        // The bitmap is read back before the renderer and buffer are destroyed; both are released
        // at the end of each call.
        b = buffer.getBitmap();
        if (!hasAlpha)
        {
            // Marks the result opaque unless alpha was requested.
            b.setHasAlpha(false);
        }
        render.destroy();
        buffer.destroy();
        return b;
    }

    @Override
    protected void onConfig(Context ct, JSONObject config) throws JSONException
    {
        // Both keys are required; getString throws JSONException when either is missing.
        // Subclasses that override onConfig without calling this leave both paths null.
        vertextShaderPath = config.getString("vertex");
        fragmentShaderPath = config.getString("fragment");
    }
    
    @Override
    public boolean equals(Object o)
    {
        boolean is = false;
        // Compares only filter indexes, so filters sharing an index, such as those built with -1,
        // are equal whatever their settings; hashCode matches this.
        if(o != null && o instanceof OpenGLFilter)
        {
            is = ((OpenGLFilter)o).getFilterIndex() == getFilterIndex();
        }
        return is;
    }

    @Override
    public int hashCode()
    {
        return getFilterIndex();
    }
    
    @Override
    public float getRealProgress()
    {
        // Scales the stored intensity for the render filter, e.g. 35 becomes 0.35.
        return (super.getRealProgress() / 100f);
    }
    
    /**
     * 为Filter添加顶点坐标及纹理坐标的偏移</br>
     * 此TextureMapping包含添加到顶点纹理坐标类型（即在何种纹理坐标下生效）
     * 
     * @param m
     */
    public void addVertexAndTextureCoordinate(TextureMapping m)
    {
        mMappings.add(m);
    }
    
    public void addVertexAndTextureCoordinate(Collection<TextureMapping> c)
    {
        mMappings.addAll(c);
    }

    @Override
    public Bitmap filterBitmap(Context ct, Bitmap source, boolean recyleSource)
    {
        Bitmap result = null;
        try
        {
            result = doFilter(ct, getRenderFilter(ct), source, false);
        }
        catch( Exception e)
        {
            e.printStackTrace();
        }
        // Falls back to the source, so a failed render yields the input bitmap instead of null.
        if(result == null)
        {
            result = source;
        }
        return result;
    }
    
    @Override
    public Bitmap filterBitmap(Context ct, Bitmap source, boolean recyleSource, boolean hasAlpha)
    {
        Bitmap result = null;
        try
        {
            result = doFilter(ct, getRenderFilter(ct), source, hasAlpha);
        }
        catch( Exception e)
        {
            e.printStackTrace();
        }
        if(result == null)
        {
            result = source;
        }
        return result;
    }
    
    @Override
    public Bitmap filterBitmap(Context ct, Bitmap source, float rotation, RectF cropRect)
    {
        return filterBitmap(ct, source, rotation, 0, cropRect);
    }
    
    @Override
    public Bitmap filterBitmap(Context ct, Bitmap source, float rotation, float orientation, RectF cropRect)
    {
        Bitmap result = null;
        try
        {
            // Brings orientation into 0 to 360 for inputs from -360 upward, e.g. -90 becomes 270
            // and 450 becomes 90.
            result = doFilter(ct, getRenderFilter(ct), source, rotation, (orientation + 360) % 360, cropRect, false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if(result == null)
        {
            result = source;
        }
        return result;
    }

}
