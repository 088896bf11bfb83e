// The blended flag (premultiplied alpha), shaded by the folds, with a touch of the environment
precision mediump float;
uniform sampler2D s_diffuse;
uniform sampler2D s_envmap;
varying vec2 v_texCoord;
varying vec2 v_envCoord;
varying float v_shade;

void main()
{
    vec4 color = texture2D(s_diffuse, v_texCoord);
    vec3 environment = texture2D(s_envmap, v_envCoord).rgb;
    gl_FragColor = vec4(color.rgb * v_shade + environment * 0.15 * color.a, color.a);
}
