precision mediump float;
uniform sampler2D s_diffuse;
varying vec2 v_texCoord;

void main()
{
    gl_FragColor = texture2D(s_diffuse, v_texCoord);
}
