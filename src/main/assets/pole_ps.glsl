precision mediump float;
uniform sampler2D s_diffuse;
varying vec2 v_texCoord;
varying float v_diffuse;
varying float v_specular;

void main()
{
    gl_FragColor = vec4(texture2D(s_diffuse, v_texCoord).rgb * v_diffuse + v_specular, 1.0);
}
