precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform float intensity;
uniform float lomo;

// The image as it is, mixed toward the original by intensity; darker corners while lomo is 1.
void main()
{
    vec4 original = texture2D(inputImageTexture, textureCoordinate);
    vec4 color = mix(original, original, intensity);
    color.rgb *= 1.0 - lomo * smoothstep(0.4, 0.8, distance(textureCoordinate, vec2(0.5)));
    gl_FragColor = color;
}
