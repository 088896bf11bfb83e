/*
 * Routes every GL call the engine makes through one shared instance, gl; each method passes its
 * arguments unchanged to the GLES20 method of the same name. Every call needs a GL context that is
 * current on the calling thread, so all of them belong on the renderer's GL thread.
 * supportsHalfFloat is the only method that adds logic of its own.
 */
package valrarix._engine30;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.IntBuffer;

// The engine's GL calls, each forwarded to GLES20
public class GL20 {
	/**
	 * Every engine class reads this field on each call, so whatever object it holds serves them
	 * all.
	 */
	public static GL20 gl = new GL20();

	// GL_OES_vertex_half_float: vertex data may be given as half floats
	public boolean supportsHalfFloat() {
		// glGetString can return null, and the check below then reports no support.
		String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
		return extensions != null && extensions.contains("GL_OES_vertex_half_float");
	}

	/**
	 * Takes GL_TEXTURE0 plus the unit number, as AttribLink.setSampler passes it.
	 */
	public void glActiveTexture(int texture) { GLES20.glActiveTexture(texture); }
	public void glAttachShader(int program, int shader) { GLES20.glAttachShader(program, shader); }
	public void glBindBuffer(int target, int buffer) { GLES20.glBindBuffer(target, buffer); }
	public void glBindFramebuffer(int target, int framebuffer) { GLES20.glBindFramebuffer(target, framebuffer); }
	public void glBindRenderbuffer(int target, int renderbuffer) { GLES20.glBindRenderbuffer(target, renderbuffer); }
	public void glBindTexture(int target, int texture) { GLES20.glBindTexture(target, texture); }
	public void glBlendFunc(int sfactor, int dfactor) { GLES20.glBlendFunc(sfactor, dfactor); }
	/**
	 * size is in bytes, not elements.
	 */
	public void glBufferData(int target, int size, Buffer data, int usage) { GLES20.glBufferData(target, size, data, usage); }
	/**
	 * Clears to the colour set by glClearColor and to the current depth clear value.
	 */
	public void glClear(int mask) { GLES20.glClear(mask); }
	public void glClearColor(float red, float green, float blue, float alpha) { GLES20.glClearColor(red, green, blue, alpha); }
	/**
	 * Whether the compile succeeded is read afterwards through glGetShaderiv with
	 * GL_COMPILE_STATUS.
	 */
	public void glCompileShader(int shader) { GLES20.glCompileShader(shader); }
	public int glCreateProgram() { return GLES20.glCreateProgram(); }
	/**
	 * type is GL_VERTEX_SHADER or GL_FRAGMENT_SHADER; 0 means creation failed.
	 */
	public int glCreateShader(int type) { return GLES20.glCreateShader(type); }
	public void glCullFace(int mode) { GLES20.glCullFace(mode); }
	/**
	 * Reads n names starting at the buffer's position.
	 */
	public void glDeleteBuffers(int n, IntBuffer buffers) { GLES20.glDeleteBuffers(n, buffers); }
	public void glDeleteTextures(int n, int textures[], int offset) { GLES20.glDeleteTextures(n, textures, offset); }
	public void glDepthFunc(int func) { GLES20.glDepthFunc(func); }
	public void glDisable(int cap) { GLES20.glDisable(cap); }
	public void glDisableVertexAttribArray(int index) { GLES20.glDisableVertexAttribArray(index); }
	/**
	 * offset is a byte offset into the bound element array buffer, not a pointer.
	 */
	public void glDrawElements(int mode, int count, int type, int offset) { GLES20.glDrawElements(mode, count, type, offset); }
	public void glEnable(int cap) { GLES20.glEnable(cap); }
	public void glEnableVertexAttribArray(int index) { GLES20.glEnableVertexAttribArray(index); }
	public void glFramebufferRenderbuffer(int target, int attachment, int renderbuffertarget, int renderbuffer) { GLES20.glFramebufferRenderbuffer(target, attachment, renderbuffertarget, renderbuffer); }
	/**
	 * level must be 0 in GLES 2.0.
	 */
	public void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) { GLES20.glFramebufferTexture2D(target, attachment, textarget, texture, level); }
	public void glGenBuffers(int n, IntBuffer buffers) { GLES20.glGenBuffers(n, buffers); }
	public void glGenFramebuffers(int n, int framebuffers[], int offset) { GLES20.glGenFramebuffers(n, framebuffers, offset); }
	public void glGenRenderbuffers(int n, int renderbuffers[], int offset) { GLES20.glGenRenderbuffers(n, renderbuffers, offset); }
	/**
	 * Writes n new names into the array from offset; RenderTarget asks for one at a time.
	 */
	public void glGenTextures(int n, int textures[], int offset) { GLES20.glGenTextures(n, textures, offset); }
	/**
	 * Builds the mip chain of the texture bound to target on the active unit.
	 */
	public void glGenerateMipmap(int target) { GLES20.glGenerateMipmap(target); }
	/**
	 * Returns -1 for a name the program does not use; AttribLink stores that as absent.
	 */
	public int glGetAttribLocation(int program, String name) { return GLES20.glGetAttribLocation(program, name); }
	public String glGetProgramInfoLog(int program) { return GLES20.glGetProgramInfoLog(program); }
	public void glGetProgramiv(int program, int pname, int params[], int offset) { GLES20.glGetProgramiv(program, pname, params, offset); }
	public String glGetShaderInfoLog(int shader) { return GLES20.glGetShaderInfoLog(shader); }
	public void glGetShaderiv(int shader, int pname, int params[], int offset) { GLES20.glGetShaderiv(shader, pname, params, offset); }
	/**
	 * Also returns -1 for an unused name, and uniform calls then ignore that location.
	 */
	public int glGetUniformLocation(int program, String name) { return GLES20.glGetUniformLocation(program, name); }
	/**
	 * Whether linking succeeded is read afterwards through glGetProgramiv with GL_LINK_STATUS.
	 */
	public void glLinkProgram(int program) { GLES20.glLinkProgram(program); }
	/**
	 * RenderTarget allocates its 16-bit depth buffer with this.
	 */
	public void glRenderbufferStorage(int target, int internalformat, int width, int height) { GLES20.glRenderbufferStorage(target, internalformat, width, height); }
	public void glShaderSource(int shader, String source) { GLES20.glShaderSource(shader, source); }
	/**
	 * A null pixels buffer allocates storage without filling it, as RenderTarget does.
	 */
	public void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels) { GLES20.glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels); }
	public void glTexParameteri(int target, int pname, int param) { GLES20.glTexParameteri(target, pname, param); }
	public void glUniform1f(int location, float x) { GLES20.glUniform1f(location, x); }
	/**
	 * Int uniforms; samplers take their texture unit number this way.
	 */
	public void glUniform1i(int location, int x) { GLES20.glUniform1i(location, x); }
	public void glUniform3f(int location, float x, float y, float z) { GLES20.glUniform3f(location, x, y, z); }
	/**
	 * transpose must be false in GLES 2.0; count is the number of matrices.
	 */
	public void glUniformMatrix4fv(int location, int count, boolean transpose, float value[], int offset) { GLES20.glUniformMatrix4fv(location, count, transpose, value, offset); }
	public void glUseProgram(int program) { GLES20.glUseProgram(program); }
	/**
	 * This overload reads from the bound array buffer at a byte offset.
	 */
	public void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, int offset) { GLES20.glVertexAttribPointer(index, size, type, normalized, stride, offset); }
	/**
	 * This overload reads client memory and is used only while no array buffer is bound.
	 */
	public void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, Buffer data) { GLES20.glVertexAttribPointer(index, size, type, normalized, stride, data); }
	/**
	 * x and y give the lower-left corner, in pixels.
	 */
	public void glViewport(int x, int y, int width, int height) { GLES20.glViewport(x, y, width, height); }
}
