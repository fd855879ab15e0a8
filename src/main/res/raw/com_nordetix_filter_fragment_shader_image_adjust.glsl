precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform float brightness;
uniform float contrast;
uniform float saturation;
uniform float temperature;
uniform float sharpen;
uniform float blur;
uniform float vignette;
uniform vec2 texelSize;

// 1.0 leaves brightness, contrast, saturation and temperature as they are; 0.0 leaves sharpen,
// blur and vignette off.
void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 around = (texture2D(inputImageTexture, textureCoordinate + vec2(texelSize.x, 0.0)).rgb
            + texture2D(inputImageTexture, textureCoordinate - vec2(texelSize.x, 0.0)).rgb
            + texture2D(inputImageTexture, textureCoordinate + vec2(0.0, texelSize.y)).rgb
            + texture2D(inputImageTexture, textureCoordinate - vec2(0.0, texelSize.y)).rgb) / 4.0;
    vec3 rgb = mix(color.rgb, (color.rgb + around * 4.0) / 5.0, blur);
    rgb += (color.rgb - around) * sharpen * 4.0;
    rgb *= brightness;
    rgb = (rgb - 0.5) * contrast + 0.5;
    rgb = mix(vec3(dot(rgb, vec3(0.299, 0.587, 0.114))), rgb, saturation);
    rgb *= vec3(temperature, 1.0, 2.0 - temperature);
    rgb *= 1.0 - vignette * smoothstep(0.3, 0.75, distance(textureCoordinate, vec2(0.5)));
    gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), color.a);
}
