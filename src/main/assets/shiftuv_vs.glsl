// As simple_vs, with the texture coordinates scaled down by u_vector2 and shifted back by
// u_vector0: a scale of 1.2 with a shift of -(1 - 1/1.2)/2 shows the middle 1/1.2 of the image.
uniform mat4 u_mvp;
uniform vec3 u_vector0;
uniform vec3 u_vector2;
attribute vec4 a_position;
attribute vec2 a_texCoord;
varying vec2 v_texCoord;

void main()
{
    v_texCoord = a_texCoord / u_vector2.xy - u_vector0.xy;
    gl_Position = u_mvp * a_position;
}
