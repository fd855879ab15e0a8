package com.nordetix.filter.opengl.filter;

/**
 * A Gaussian blur in two passes, across then down.
 */
public class GaussianBlurFilter extends TextureSamplingFilter {
    /**
     * Nine taps one texel offset apart; sigma 2, so the weights are exp(-i*i/8) / 4.898.
     */
    private static final String FRAGMENT_SHADER = BoxBlurFilter.SAMPLING_FRAGMENT_HEAD +
            "        sum += texture2D(inputImageTexture, textureCoordinate + stepOffset * float(i)) * exp(-float(i * i) / 8.0);\n" +
            "    }\n" +
            "    gl_FragColor = sum / 4.898;\n" +
            "}";

    public GaussianBlurFilter() {
        super(BoxBlurFilter.SAMPLING_VERTEX_SHADER, FRAGMENT_SHADER, BoxBlurFilter.SAMPLING_VERTEX_SHADER, FRAGMENT_SHADER);
    }
}
