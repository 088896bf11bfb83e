// The blend's red picks between the blank cloth (0) and the flag (1)
precision mediump float;
uniform sampler2D s_diffuse;
uniform sampler2D s_mask;
uniform sampler2D s_blend;
varying vec2 v_texCoord;

void main()
{
    float amount = texture2D(s_blend, v_texCoord).r;
    gl_FragColor = mix(texture2D(s_mask, v_texCoord), texture2D(s_diffuse, v_texCoord), amount);
}
