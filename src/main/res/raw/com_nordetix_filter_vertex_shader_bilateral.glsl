attribute vec4 position;
attribute vec4 inputTextureCoordinate;
uniform mat4 uMVPMatrix;
uniform mat4 uSTMatrix;
varying vec2 textureCoordinate;

void main()
{
    gl_Position = uMVPMatrix * position;
    textureCoordinate = (uSTMatrix * inputTextureCoordinate).xy;
}
