/*
 * Works out the four clip-space corners of a quad that fits a bitmap inside a view, keeping its
 * shape and centring it, with small side gaps closed by a slight stretch.
 */
package com.nordetix.filter.opengl.utils;

public class TextureMappingUtils {
	public static float[] getVertexFitCenter(int viewWidth, int viewHeight, int bitmapWidth, int bitmapHeight) {
    	float[] vertices = null;
    	
    	// If the view is wider in shape than the bitmap, height limits the fit and the sides are
    	// trimmed; else top and bottom are. View 1000x500 and bitmap 400x400: xRatio 2.5 beats
    	// yRatio 1.25, ratio = (1000 - 500) / 1000 = 0.5, so x spans -0.5 to 0.5, half the view.
    	float xRatio =  viewWidth * 1.0f / bitmapWidth;
        float yRatio = viewHeight * 1.0f / bitmapHeight;
        
        if (xRatio > yRatio) {
        	float ratio = (viewWidth - bitmapWidth * 1.0f / bitmapHeight * viewHeight) / viewWidth;
        	if (isOffsetCouldFix(ratio)) ratio = 0.0f;
        	// Corners go bottom-left, bottom-right, top-left, top-right.
        	vertices = new float[] {
        			-1.0f+ratio, -1.0f, 
            		 1.0f-ratio, -1.0f, 
            		-1.0f+ratio,  1.0f, 
            		 1.0f-ratio,  1.0f
        	};
        } else {
        	float ratio = (viewHeight - bitmapHeight * 1.0f / bitmapWidth * viewWidth) / viewHeight;
        	if (isOffsetCouldFix(ratio)) ratio = 0.0f;
            vertices = new float[] {
        			-1.0f, -1.0f+ratio,
        			 1.0f, -1.0f+ratio,
        			-1.0f,  1.0f-ratio,
        			 1.0f,  1.0f-ratio
            };
        }
        
        return vertices;
    }
	
	private static boolean isOffsetCouldFix(float ratio) {
		final float couldFixPercent = 0.05f;
		// A trim of 5% of the view or less is dropped; a 960 pixel wide image in a 1000 pixel view
		// gives 0.04, so it is stretched to fill.
		if (ratio <= couldFixPercent) return true;
		return false;
	}
}
