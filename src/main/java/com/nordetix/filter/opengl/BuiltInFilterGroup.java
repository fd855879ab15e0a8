/*
 * Three built-in group kinds: two blurs and an unsharpen.
 */
package com.nordetix.filter.opengl;

public enum BuiltInFilterGroup
{
    BOX_BLUR, GAUSSIAN_BLUR, UNSHARPEN
}
