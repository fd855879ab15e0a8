precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform vec3 colorRed;
uniform vec3 colorGB;
uniform float offset;

// Red/cyan 3D: the left eye through colorRed, the right eye, shifted, through colorGB.
void main()
{
    vec4 left = texture2D(inputImageTexture, textureCoordinate + vec2(offset, 0.0));
    vec4 right = texture2D(inputImageTexture, textureCoordinate - vec2(offset, 0.0));
    gl_FragColor = vec4(left.rgb * colorRed + right.rgb * colorGB, left.a);
}
