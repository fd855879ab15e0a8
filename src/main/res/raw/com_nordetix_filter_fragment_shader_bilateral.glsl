precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform float texelWidthOffset;
uniform float texelHeightOffset;
uniform float distanceNormalizationFactor;

// Neighbours along one axis, weighted by distance and by how close their colour is.
void main()
{
    vec4 centre = texture2D(inputImageTexture, textureCoordinate);
    vec2 step = vec2(texelWidthOffset, texelHeightOffset);
    vec4 sum = centre;
    float total = 1.0;
    for (int i = 1; i <= 4; i++) {
        float spatial = exp(-float(i * i) / 8.0);
        vec4 after = texture2D(inputImageTexture, textureCoordinate + step * float(i));
        vec4 before = texture2D(inputImageTexture, textureCoordinate - step * float(i));
        float afterWeight = spatial * max(0.0, 1.0 - distance(centre, after) * distanceNormalizationFactor);
        float beforeWeight = spatial * max(0.0, 1.0 - distance(centre, before) * distanceNormalizationFactor);
        sum += after * afterWeight + before * beforeWeight;
        total += afterWeight + beforeWeight;
    }
    gl_FragColor = sum / total;
}
