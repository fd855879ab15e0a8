package com.nordetix.filter.opengl.filter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;

import com.nordetix.filter.opengl.utils.OpenGLUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Applies the curves of a Photoshop .acv file: each channel through its own curve, then through
 * the composite one, mixed with the original by the intensity.
 */
public class ACVFilter extends SimpleFilter {
    /**
     * The curves are a 256x1 texture; its texel i holds what the level i becomes.
     */
    private static final String FRAGMENT_SHADER = "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D toneCurveTexture;\n" +
            "uniform float intensity;\n" +
            "\n" +
            "vec2 level(float value)\n" +
            "{\n" +
            "    return vec2(value * 255.0 / 256.0 + 0.5 / 256.0, 0.5);\n" +
            "}\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec3 curved = vec3(texture2D(toneCurveTexture, level(color.r)).r,\n" +
            "            texture2D(toneCurveTexture, level(color.g)).g,\n" +
            "            texture2D(toneCurveTexture, level(color.b)).b);\n" +
            "    gl_FragColor = vec4(mix(color.rgb, curved, intensity), color.a);\n" +
            "}";
    private static final int LEVELS = 256;
    private static final int TONE_CURVE_UNIT = 3;

    /**
     * Red, green and blue: what each level becomes through its channel's curve and the composite.
     */
    int[][] mToneCurve;
    private int mToneCurveTexture = OpenGLUtils.NO_TEXTURE;
    private float mIntensity = 1.0f;

    public ACVFilter() {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
    }

    /**
     * Reads big-endian 16-bit values: version, curve count, then for each curve a point count and
     * (output, input) pairs. The first curve is the composite, then red, green and blue; an absent
     * one leaves its levels as they are.
     */
    public void setFromCurveFileInputStream(InputStream inputStream) throws IOException {
        DataInputStream in = new DataInputStream(inputStream);
        in.readUnsignedShort();
        int curveCount = in.readUnsignedShort();
        int[][] curves = new int[4][];
        for (int i = 0; i < curveCount; i++) {
            int pointCount = in.readUnsignedShort();
            float[] inputs = new float[pointCount];
            float[] outputs = new float[pointCount];
            for (int j = 0; j < pointCount; j++) {
                outputs[j] = in.readUnsignedShort();
                inputs[j] = in.readUnsignedShort();
            }
            if (i < curves.length) {
                curves[i] = spline(inputs, outputs);
            }
        }
        mToneCurve = new int[3][LEVELS];
        final int[] colors = new int[LEVELS];
        for (int level = 0; level < LEVELS; level++) {
            for (int channel = 0; channel < 3; channel++) {
                mToneCurve[channel][level] = apply(curves[0], apply(curves[channel + 1], level));
            }
            colors[level] = Color.rgb(mToneCurve[0][level], mToneCurve[1][level], mToneCurve[2][level]);
        }
        addTaskRunOnDraw(new Runnable() {
            @Override
            public void run() {
                mToneCurveTexture = OpenGLUtils.loadTexture(
                        Bitmap.createBitmap(colors, LEVELS, 1, Bitmap.Config.ARGB_8888), mToneCurveTexture);
            }
        });
    }

    private static int apply(int[] curve, int level) {
        return curve == null ? level : curve[level];
    }

    /**
     * A natural cubic spline through the points (inputs ascending), flat beyond the end points,
     * sampled at every level.
     */
    private static int[] spline(float[] x, float[] y) {
        int n = x.length;
        float[] second = new float[n];
        float[] u = new float[n];
        for (int i = 1; i < n - 1; i++) {
            float sig = (x[i] - x[i - 1]) / (x[i + 1] - x[i - 1]);
            float p = sig * second[i - 1] + 2;
            second[i] = (sig - 1) / p;
            u[i] = (y[i + 1] - y[i]) / (x[i + 1] - x[i]) - (y[i] - y[i - 1]) / (x[i] - x[i - 1]);
            u[i] = (6 * u[i] / (x[i + 1] - x[i - 1]) - sig * u[i - 1]) / p;
        }
        for (int k = n - 2; k >= 0; k--) {
            second[k] = second[k] * second[k + 1] + u[k];
        }
        int[] curve = new int[LEVELS];
        int k = 0;
        for (int level = 0; level < LEVELS; level++) {
            float value;
            if (level <= x[0]) {
                value = y[0];
            } else if (level >= x[n - 1]) {
                value = y[n - 1];
            } else {
                while (level > x[k + 1]) {
                    k++;
                }
                float h = x[k + 1] - x[k];
                float a = (x[k + 1] - level) / h;
                float b = (level - x[k]) / h;
                value = a * y[k] + b * y[k + 1] + ((a * a * a - a) * second[k] + (b * b * b - b) * second[k + 1]) * h * h / 6;
            }
            curve[level] = Math.max(0, Math.min(LEVELS - 1, Math.round(value)));
        }
        return curve;
    }

    @Override
    public void onPreDrawArray() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + TONE_CURVE_UNIT);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mToneCurveTexture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(getProgram(), "toneCurveTexture"), TONE_CURVE_UNIT);
        setUniform("intensity", mIntensity);
    }

    @Override
    public void setSpecIntensity(float intensity) {
        super.setSpecIntensity(intensity);
        mIntensity = intensity;
    }

    @Override
    public void destroy() {
        super.destroy();
        OpenGLUtils.deleteTexture(mToneCurveTexture);
        mToneCurveTexture = OpenGLUtils.NO_TEXTURE;
    }
}
