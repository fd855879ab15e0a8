package com.nordetix.filter.opengl.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.nordetix.filter.opengl.FilterOptions;
import com.nordetix.filter.opengl.filter.ShaderDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * GL helpers. Everything but loadRawSource must run on a thread with a current GL context.
 */
public class OpenGLUtils {
    private static final String TAG = "OpenGLUtils";
    public static final int NO_TEXTURE = -1;

    /**
     * The whole raw resource as UTF-8 text.
     */
    public static String loadRawSource(Context context, int resId) throws IOException {
        return loadSource(context.getResources().openRawResource(resId));
    }

    /**
     * The whole stream as UTF-8 text; the stream is closed.
     */
    public static String loadSource(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            return bos.toString("UTF-8");
        } finally {
            is.close();
        }
    }

    /**
     * The whole stream as shader source, through the options' decoder when one is set, plainly
     * otherwise. The decoder is handed the stream and closes it or not as it likes.
     */
    public static String loadShader(Context context, InputStream is, FilterOptions options) throws IOException {
        ShaderDecoder decoder = options == null ? null : options.getShaderDecoder();
        if (decoder == null) {
            return loadSource(is);
        }
        return decoder.decode(context, is);
    }

    public static int buildProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        // The linked program keeps what it needs; the shader objects are no longer used.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /**
     * Uploads the bitmap into usedTextureId, or into a new texture when it is NO_TEXTURE, and
     * returns the id.
     */
    public static int loadTexture(Bitmap bitmap, int usedTextureId) {
        int texture = usedTextureId;
        if (texture == NO_TEXTURE) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            texture = textures[0];
        }
        bindTexture(texture);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return texture;
    }

    private static void bindTexture(int texture) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    public static void deleteTexture(int texture) {
        if (texture != NO_TEXTURE) {
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
        }
    }

    public static void deleteTexture(int[] textures) {
        for (int texture : textures) {
            deleteTexture(texture);
        }
    }

    /**
     * A framebuffer with an RGBA colour texture of that size: {framebuffer, texture}.
     */
    public static int[] loadFrameBuffer(int width, int height) {
        int[] ids = new int[2];
        GLES20.glGenTextures(1, ids, 1);
        bindTexture(ids[1]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glGenFramebuffers(1, ids, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, ids[1], 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return ids;
    }

    public static void deleteFrameBuffer(int frameBuffer, int texture) {
        GLES20.glDeleteFramebuffers(1, new int[]{frameBuffer}, 0);
        deleteTexture(texture);
    }
}
