/*
 * Keeps a model matrix that translate, scale and rotate multiply into, along with a current camera
 * and a current shader, and combines them on each draw into the u_mvp and u_model uniforms.
 * useShader must run before any draw, because the draw methods send everything to whichever
 * program was chosen last. The model matrix carries over between draws, so callers start each
 * object with loadIdentity.
 */
package valrarix._engine30;

import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;

// What a renderer draws with: its meshes, shaders and textures, a model matrix and a camera
public class Graphics {
	public MeshManager meshes = new MeshManager();
	public ShaderManager shaders = new ShaderManager();
	public TextureManager textures = new TextureManager();

	/**
	 * Column-major; each transform is multiplied on the right, so the last call made acts on the
	 * vertices first.
	 */
	private final float model[] = new float[16];
	/**
	 * Scratch arrays reused on every draw, so drawing allocates nothing.
	 */
	private final float modelView[] = new float[16];
	private final float mvp[] = new float[16];
	/**
	 * Identity view and projection, used when no camera is set, so vertices pass straight to clip
	 * space.
	 */
	private final Camera identityCamera = new Camera(Camera.NO_PROJECTION);
	private Camera camera = identityCamera;
	/**
	 * Null until useShader; a draw before that throws NullPointerException.
	 */
	private AttribLink shader;
	private int screenWidth;
	private int screenHeight;

	public Graphics() {
		loadIdentity();
	}

	// The surface's size, for the viewport of the screen
	void setScreenSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		GL20.gl.glViewport(0, 0, width, height);
	}

	public void useShader(AttribLink link) {
		shader = link;
		GL20.gl.glUseProgram(link.program);
	}

	public void loadIdentity() {
		Matrix.setIdentityM(model, 0);
	}

	public void scale(float x, float y, float z) {
		Matrix.scaleM(model, 0, x, y, z);
	}

	public void translate(float x, float y, float z) {
		Matrix.translateM(model, 0, x, y, z);
	}

	// Degrees about the axis
	public void rotate(float degrees, float x, float y, float z) {
		Matrix.rotateM(model, 0, degrees, x, y, z);
	}

	public void setCamera(Camera camera) {
		// Null brings back the identity camera, so the field itself is never null.
		this.camera = camera != null ? camera : identityCamera;
	}

	// Draws frame 0 of the mesh with the current shader, camera and model matrix
	public void drawMesh(Mesh mesh) {
		applyMatrices();
		mesh.render(shader);
		// Disabling after each mesh keeps this mesh's arrays from feeding the next draw.
		shader.disableAttributes();
	}

	// As drawMesh, with the wind's per-vertex positions, normals and offsets for the shader
	public void drawAnimatedMesh(Mesh mesh, FloatBuffer positions, FloatBuffer normals, FloatBuffer offsets) {
		applyMatrices();
		// Set before mesh.render, whose own attributes join these; a program without the wind
		// attributes skips them.
		shader.setAttribArray(AttribLink.WIND_POSITION, positions);
		shader.setAttribArray(AttribLink.WIND_NORMAL, normals);
		shader.setAttribArray(AttribLink.WIND_OFFSET, offsets);
		mesh.render(shader);
		shader.disableAttributes();
	}

	/**
	 * Draws into the target from now on, or into the screen when it is null, with the viewport
	 * set to its size. With clear, its colour (clearColor, ARGB) and depth are cleared first.
	 */
	public void setRenderTarget(RenderTarget target, int clearColor, boolean clear) {
		if( target == null ) {
			GL20.gl.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			// Returns to the whole surface, using the size from setScreenSize.
			GL20.gl.glViewport(0, 0, screenWidth, screenHeight);
		} else {
			GL20.gl.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target.framebuffer);
			GL20.gl.glViewport(0, 0, target.width, target.height);
		}

		if( clear ) {
			// Color splits the ARGB int into 0..255 channels; for 0xFF336699 the clear colour is
			// 0.2, 0.4, 0.6, 1.
			GL20.gl.glClearColor(Color.red(clearColor) / 255f, Color.green(clearColor) / 255f, Color.blue(clearColor) / 255f, Color.alpha(clearColor) / 255f);
			GL20.gl.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		}
	}

	private void applyMatrices() {
		// mvp = projection x view x model, the order GL's column vectors need.
		Matrix.multiplyMM(modelView, 0, camera.getViewMatrix().m, 0, model, 0);
		Matrix.multiplyMM(mvp, 0, camera.getProjectionMatrix().m, 0, modelView, 0);
		shader.setMatrix(AttribLink.MVP_MATRIX, mvp);
		// The model matrix is also sent alone, for shaders that work in world space.
		shader.setMatrix(AttribLink.MODEL_MATRIX, model);
	}
}
