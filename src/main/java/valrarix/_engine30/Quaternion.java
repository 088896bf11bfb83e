/*
 * Holds a rotation as x, y, z and w, starting as the identity (w = 1, the rest 0).
 */
package valrarix._engine30;

public class Quaternion {
	public float x;
	public float y;
	public float z;
	public float w;

	public Quaternion() {
		w = 1.0f;
	}

	public Quaternion(float x, float y, float z, float w) {
		set(x, y, z, w);
	}

	public void set(float x, float y, float z, float w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}
}
