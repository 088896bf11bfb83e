// Lit per vertex: u_vector0 is the eye and u_vector1 the light, both in world space
uniform mat4 u_mvp;
uniform mat4 u_model;
uniform vec3 u_vector0;
uniform vec3 u_vector1;
attribute vec4 a_position;
attribute vec3 a_normal;
attribute vec2 a_texCoord;
varying vec2 v_texCoord;
varying float v_diffuse;
varying float v_specular;

void main()
{
    vec3 world = (u_model * a_position).xyz;
    vec3 normal = normalize((u_model * vec4(a_normal, 0.0)).xyz);
    vec3 toLight = normalize(u_vector1 - world);
    vec3 halfway = normalize(toLight + normalize(u_vector0 - world));
    v_diffuse = 0.35 + 0.65 * max(dot(normal, toLight), 0.0);
    v_specular = pow(max(dot(normal, halfway), 0.0), 24.0);
    v_texCoord = a_texCoord;
    gl_Position = u_mvp * a_position;
}
