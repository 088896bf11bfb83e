// The flag mesh moved by the wind: each vertex's displacement, normal and place in the wave
uniform mat4 u_mvp;
uniform mat4 u_model;
attribute vec4 a_position;
attribute vec2 a_texCoord;
attribute vec3 a_windPosition;
attribute vec3 a_windNormal;
attribute float a_windOffset;
varying vec2 v_texCoord;
varying vec2 v_envCoord;
varying float v_shade;

void main()
{
    vec3 normal = normalize((u_model * vec4(a_windNormal, 0.0)).xyz);
    v_texCoord = a_texCoord;
    v_envCoord = normal.xz * 0.5 + 0.5;
    // Troughs darker, crests lighter
    v_shade = 0.85 + 0.15 * a_windOffset;
    gl_Position = u_mvp * vec4(a_position.xyz + a_windPosition, 1.0);
}
