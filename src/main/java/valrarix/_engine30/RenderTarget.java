/*
 * Builds an off-screen framebuffer in the constructor: a colour texture of the given size and
 * format plus a 16-bit depth renderbuffer, both attached, after which the default framebuffer is
 * bound again. Graphics binds framebuffer and sizes the viewport from width and height, and bind
 * later exposes the colour texture for sampling. Construction needs the GL context to be current
 * on the calling thread.
 */
package valrarix._engine30;

import android.opengl.GLES20;

// A framebuffer with a colour texture and a depth buffer, drawn into by Graphics.setRenderTarget
public class RenderTarget {
	final int width;
	final int height;
	final int framebuffer;
	private final int target;
	private final int texture;

	// target is the texture target (GL_TEXTURE_2D), format its colour format (e.g. GL_RGBA)
	public RenderTarget(int width, int height, int target, int format) {
		this.width = width;
		this.height = height;
		this.target = target;

		// One scratch array is reused for each generated name, which is copied out before the next
		// call overwrites it.
		int ids[] = new int[1];
		GL20.gl.glGenTextures(1, ids, 0);
		texture = ids[0];
		GL20.gl.glBindTexture(target, texture);
		// Null pixels allocate the texture without data; format serves as both the internal and
		// the pixel format, which GLES 2.0 requires to match.
		GL20.gl.glTexImage2D(target, 0, format, width, height, 0, format, GLES20.GL_UNSIGNED_BYTE, null);

		GL20.gl.glGenRenderbuffers(1, ids, 0);
		int depth = ids[0];
		GL20.gl.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depth);
		// No field keeps the depth buffer's name; only the framebuffer's attachment refers to it.
		GL20.gl.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);

		GL20.gl.glGenFramebuffers(1, ids, 0);
		framebuffer = ids[0];
		GL20.gl.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
		GL20.gl.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, target, texture, 0);
		GL20.gl.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, depth);
		// Binds the screen again, so creating a target does not redirect later drawing.
		GL20.gl.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}

	public void setTextureParams(int filter, int wrap) {
		// Binding comes first because glTexParameteri acts on the texture bound on the active
		// unit.
		bind();
		GL20.gl.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, filter);
		GL20.gl.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, filter);
		GL20.gl.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, wrap);
		GL20.gl.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, wrap);
	}

	// Binds the colour texture to draw with, on the active texture unit
	public void bind() {
		GL20.gl.glBindTexture(target, texture);
	}
}
