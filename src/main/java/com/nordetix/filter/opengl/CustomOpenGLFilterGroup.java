/*
 * Combines a fixed array of OpenGLFilter children into one render filter: each child builds its
 * own render filter in array order and the list is wrapped in a FilterGroup. Progress calls take a
 * child position and are forwarded to that child, whose own getRenderFilter then applies the
 * stored intensity when the group is rendered.
 */
package com.nordetix.filter.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nordetix.filter.opengl.filter.AnimationBlendFilter;
import com.nordetix.filter.opengl.filter.FilterGroup;
import com.nordetix.filter.opengl.filter.RenderFilterInf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 此Filter为自定义GROUP
 */
public class CustomOpenGLFilterGroup extends OpenGLFilterGroup
{
    private static final long serialVersionUID = 1L;
    private OpenGLFilter[] mFilters;
    
    /**
     * The array is kept as passed, so its order is the render order and the positions used by
     * setFilterProgress and getRealProgress index into it.
     */
    public CustomOpenGLFilterGroup(OpenGLFilter[] filters)
    {
        mFilters = filters;
    }

    @Override
    public RenderFilterInf getOpenGLFilter(Context context) throws Exception
    {
        List<RenderFilterInf> filterInfs = new ArrayList<RenderFilterInf>();
        for(OpenGLFilter f : mFilters)
        {
            filterInfs.add(f.getRenderFilter(context));
        }
        return new FilterGroup(filterInfs);
    }

    /**
     * Cuts the drawable into a 2x2 grid of tiles and plays them as an animated blend whose shader
     * is a screen blend, 1 - (1 - a) * (1 - b).
     */
    private RenderFilterInf getAnimationFilter(Context context)
    {
        Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.animation_flower);
        int numx = 2, numy = 2;
        Bitmap[] bbs = new Bitmap[numx * numy];
        
        int index = 0;
        // Tile size uses integer division, e.g. a 401x300 image gives 200x150 tiles and the last
        // pixel column is dropped.
        int w = b.getWidth() / numx, h = b.getHeight() / numy;
        for(int i = 0; i < numx; i ++)
        {
            // x is the outer loop, so tiles are stored column by column: index 0 is top-left, 1
            // bottom-left, 2 top-right, 3 bottom-right.
            for(int j = 0 ; j < numy; j ++)
            {
                bbs[index++] = Bitmap.createBitmap(b, i * w, j * h, w, h);
            }
        }
        AnimationBlendFilter f = null;
        try
        {
            f = new AnimationBlendFilter(context, 
                    "varying highp vec2 textureCoordinate;\n" +
                    " varying highp vec2 textureCoordinate2;\n\n" +
                   
                    " uniform sampler2D inputImageTexture;\n" +
                    " uniform sampler2D inputImageTexture2;\n" +
                   
                    " \n"+
                    " void main()\n" +
                    " {\n" +
                    "     mediump vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "     mediump vec4 textureColor2 = texture2D(inputImageTexture2, textureCoordinate2);\n" +
                    "     mediump vec4 whiteColor = vec4(1.0);\n"+
                    "     gl_FragColor = whiteColor - ((whiteColor - textureColor2) * (whiteColor - textureColor));\n" +
                    " }");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        f.setBlendCount(20);
        f.setBlendBitmap(bbs);
        f.startAnimation();
        return f;
    }

    @Override
    public void setFilterProgress(int localFilterIndex, int progress)
    {
        // localFilterIndex is a position in the constructor's array; a value outside it throws
        // ArrayIndexOutOfBoundsException.
        mFilters[localFilterIndex].setFilterProgress(progress);
    }

    @Override
    public float getRealProgress(int loclFilterIndex)
    {
        return mFilters[loclFilterIndex].getRealProgress();
    }
}
