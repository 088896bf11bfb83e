// Position through the model-view-projection matrix, texture coordinates as they are
uniform mat4 u_mvp;
attribute vec4 a_position;
attribute vec2 a_texCoord;
varying vec2 v_texCoord;

void main()
{
    v_texCoord = a_texCoord;
    gl_Position = u_mvp * a_position;
}
