/*
 * Keeps a view matrix from lookAt and a projection matrix from setPerspective, which Graphics
 * combines with its model matrix on every draw. setAspect must come before setPerspective, because
 * the aspect is read only there.
 */
package valrarix._engine30;

import android.opengl.Matrix;

public class Camera {
	public static final int NO_PROJECTION = 0;
	public static final int PERSPECTIVE = 1;

	private final int projectionType;
	private final Matrix4 view = new Matrix4();
	private final Matrix4 projection = new Matrix4();
	private final Vector3 position = new Vector3();
	/**
	 * 1 until set, which gives a square projection.
	 */
	private float aspect = 1.0f;

	/**
	 * PERSPECTIVE builds its projection in setPerspective; NO_PROJECTION keeps the identity, for
	 * drawing straight in clip space.
	 */
	public Camera(int projectionType) {
		this.projectionType = projectionType;
	}

	// Width over height, used by the next setPerspective
	public void setAspect(float aspect) {
		this.aspect = aspect;
	}

	// Vertical field of view in degrees
	public void setPerspective(float fov, float near, float far) {
		// Does nothing for NO_PROJECTION, whose projection stays the identity.
		if( projectionType == PERSPECTIVE )
			Matrix.perspectiveM(projection.m, 0, fov, aspect, near, far);
	}

	public void lookAt(float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ, float upX, float upY, float upZ) {
		position.set(eyeX, eyeY, eyeZ);
		Matrix.setLookAtM(view.m, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
	}

	public Vector3 getPosition() {
		// Always the same object, overwritten by the next lookAt.
		return position;
	}

	public Matrix4 getViewMatrix() {
		// The live matrix, not a copy, so later camera calls change what callers hold.
		return view;
	}

	public Matrix4 getProjectionMatrix() {
		return projection;
	}
}
