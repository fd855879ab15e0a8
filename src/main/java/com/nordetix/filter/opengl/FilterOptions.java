package com.nordetix.filter.opengl;

import com.nordetix.filter.opengl.filter.ShaderDecoder;

import java.io.Serializable;

/**
 * Options handed to the filters. The decoder is not serialized with the filter that holds it.
 */
public class FilterOptions implements Serializable
{
    private static final long serialVersionUID = 1L;

    private transient ShaderDecoder mShaderDecoder;

    public ShaderDecoder getShaderDecoder()
    {
        return mShaderDecoder;
    }

    public void setShaderDecoder(ShaderDecoder decoder)
    {
        mShaderDecoder = decoder;
    }
}
