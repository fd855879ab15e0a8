/*
 * Contract for a GLSurfaceView renderer that draws through a list of filters. Filters are added,
 * cleared and given progress, the picture is turned and cropped, tasks are queued to run on or
 * after a draw, and errors are reported by code.
 */
package com.nordetix.filter.opengl.renderer;

import android.graphics.RectF;
import android.opengl.GLSurfaceView;

import com.nordetix.filter.opengl.filter.RenderFilterInf;

public interface RCOpenGLRenderer extends GLSurfaceView.Renderer {

    interface OnErrorListener {
        void onError(int errorCode);
    }

    interface OnFilterAddedListener {
        void onFilterAdded();
    }

    void addFilter(RenderFilterInf filter);

    void addFilter(RenderFilterInf filter, OnFilterAddedListener listener);

    void clearFilters();

    void setAngle(float angle);

    void setCropRect(RectF rect);

    void setFilterProgress(float progress);

    void setFilterProgress(int filterIndex, float progress);

    void destroy();

    void addTaskRunOnDraw(Runnable runnable);

    void addTaskRunAfterDraw(Runnable runnable);

    void setOnErrorListener(OnErrorListener errorListener);

    int getWidth();

    int getHeight();
}
