precision mediump float;
varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;
uniform float intensity;

// inputImageTexture2 is a 512x512 lookup: 8x8 tiles of 64x64, blue picks the tile, red and green
// the texel in it.
vec4 lookup(float tile, vec2 redGreen)
{
    vec2 quad = vec2(tile - floor(tile / 8.0) * 8.0, floor(tile / 8.0));
    return texture2D(inputImageTexture2, quad * 0.125 + 0.5 / 512.0 + (0.125 - 1.0 / 512.0) * redGreen);
}

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    float blue = color.b * 63.0;
    vec4 looked = mix(lookup(floor(blue), color.rg), lookup(ceil(blue), color.rg), fract(blue));
    gl_FragColor = mix(color, vec4(looked.rgb, color.a), intensity);
}
