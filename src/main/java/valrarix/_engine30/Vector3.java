/*
 * A mutable float 3-vector whose operations change it in place; only cross writes its result to a
 * separate target.
 */
package valrarix._engine30;

public class Vector3 {
	public float x;
	public float y;
	public float z;

	public Vector3() {
	}

	public Vector3(float x, float y, float z) {
		set(x, y, z);
	}

	public void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	// Counter-clockwise about +Z, looking down from +Z
	public void rotateZ(float degrees) {
		double r = Math.toRadians(degrees);
		float c = (float) Math.cos(r);
		float s = (float) Math.sin(r);
		// nx holds the new x so that y is still computed from the old x. For example, rotating (1,
		// 0, 0) by 90 gives about (0, 1, 0).
		float nx = x * c - y * s;
		y = x * s + y * c;
		x = nx;
	}

	// A zero vector is left as it is
	public void normalize() {
		float length = (float) Math.sqrt(x * x + y * y + z * z);
		if( length > 0 )
			scale(1.0f / length);
	}

	public float dot(Vector3 v) {
		return dot(v.x, v.y, v.z);
	}

	public float dot(float vx, float vy, float vz) {
		return x * vx + y * vy + z * vz;
	}

	public void scale(float s) {
		x *= s;
		y *= s;
		z *= s;
	}

	public void subtract(Vector3 v) {
		x -= v.x;
		y -= v.y;
		z -= v.z;
	}

	// out = a x b; out may be a or b
	public static void cross(Vector3 out, Vector3 a, Vector3 b) {
		// All three components are evaluated as arguments before set writes any of them, which is
		// what allows out to alias a or b.
		out.set(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
