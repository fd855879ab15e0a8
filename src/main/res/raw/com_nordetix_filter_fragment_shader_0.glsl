precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform float lomo;

// The image as it is, with darker corners while lomo is 1.
void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    color.rgb *= 1.0 - lomo * smoothstep(0.4, 0.8, distance(textureCoordinate, vec2(0.5)));
    gl_FragColor = color;
}
