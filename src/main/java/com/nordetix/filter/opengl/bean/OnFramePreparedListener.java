/*
 * A single callback with no arguments and no result.
 */
package com.nordetix.filter.opengl.bean;

public interface OnFramePreparedListener {
    void onFramePrepared();
}
