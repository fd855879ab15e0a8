/*
 * Multiplies the main image by a blend bitmap, channel by channel, and draws the result over the
 * framebuffer with premultiplied-alpha blending. The view size from onViewChange and the bitmap
 * size from setBlendBitmap are both stored. Each change rebuilds the single vertex/texture
 * mapping, which is skipped until all four sizes are non-zero. Device orientation updates are
 * ignored.
 */
package com.nordetix.filter.opengl.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.nordetix.filter.opengl.bean.TextureMapping;

import java.nio.FloatBuffer;

public class SrcInBlendFilter extends BlendFilter {
    private int mViewWidth;
    private int mViewHeight;
    private int mBlendWidth;
    private int mBlendHeight;

    /**
     * The product includes alpha, so where the blend pixel is transparent the main image vanishes.
     */
    private static final String SRC_IN_FRAGMENT_SHADER="precision lowp float;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D inputImageTexture2;\n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 textureCoordinate2;\n" +
            "void main()\n" +
            "{\n" +
            "\tvec4 color1=texture2D(inputImageTexture, textureCoordinate);\n" +
            "\tvec4 color2=texture2D(inputImageTexture2,textureCoordinate2);\n" +
            " gl_FragColor=color1*color2;\n" +
            "}\n";

    public SrcInBlendFilter() {
        super(SRC_IN_FRAGMENT_SHADER);
    }

    @Override
    public void onPreDrawArray() {
        super.onPreDrawArray();
    }

    @Override
    public void onDraw(int glTextureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // Blending adds the shader output to the destination scaled by one minus the source alpha.
        // It is disabled again after the draw so later passes draw without it.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        super.onDraw(glTextureId, cubeBuffer, textureBuffer);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    @Override
    public void onViewChange(int width, int height) {
        super.onViewChange(width, height);
        mViewWidth=width;
        mViewHeight=height;
        resetMainImageTextureMapping();
    }

    @Override
    public void setBlendBitmap(Bitmap bitmap) {
        super.setBlendBitmap(bitmap);
        // Calling getHeight on a null bitmap throws, so a non-null bitmap is required here.
        mBlendHeight=bitmap.getHeight();
        mBlendWidth=bitmap.getWidth();
        resetMainImageTextureMapping();
    }

    @Override
    public void setDeviceOrientation(int deviceOrientation) {

    }

    private void resetMainImageTextureMapping(){
        if(mBlendHeight==0||mBlendWidth==0||mViewWidth==0||mViewHeight==0){
            return;
        }
        float widthFactor=0;
        float heightFactor=0;
        // Builds a square quad: the shorter view side spans the full -1..1 range and the longer
        // side is scaled by the aspect ratio. For a 720x1280 view, widthFactor is 1 and
        // heightFactor is 0.5625. The blend size only gates this method and never enters the
        // numbers.
        if(mViewWidth<mViewHeight){
            widthFactor = 1f;
            heightFactor= (float) mViewWidth/mViewHeight;
        }else{
            heightFactor = 1f;
            widthFactor= (float) (mViewHeight)/mViewWidth;
        }
        // Crops the same fraction from each texture edge. With heightFactor 0.5625, yPadding is
        // 0.21875, so v runs 0.21875..0.78125. The bottom-left vertex takes v = 1-yPadding, so the
        // image is flipped vertically.
        float xPadding=(1-widthFactor)/2;
        float yPadding=(1-heightFactor)/2;
        // Earlier mappings are cleared so only this one quad is drawn.
        clearTextureMappings();
        addVertextAndTextureCoordinate(new TextureMapping(new float[]{-widthFactor,-heightFactor,widthFactor,-heightFactor,-widthFactor,heightFactor,widthFactor,heightFactor}, new
                float[]{
                xPadding,1-yPadding,1-xPadding,1-yPadding,xPadding,yPadding,1-xPadding,yPadding
        }));
    }
}
