/*
 * Converts an orthonormal right / forward / up frame to a unit quaternion by reading the axes as
 * the columns of a rotation matrix, and rescales quaternions to unit length.
 */
package valrarix._engine30;

// Rotations from a right / forward / up basis
public class QuaternionBasis {

	/**
	 * The rotation that takes +X to right, +Y to forward and +Z to up (the axes must be
	 * orthonormal); a tag with forward +Y and up +Z gives the identity.
	 */
	public static void fromAxes(Quaternion out, Vector3 right, Vector3 forward, Vector3 up) {
		// Rotation matrix columns are right, forward, up
		float m00 = right.x, m01 = forward.x, m02 = up.x;
		float m10 = right.y, m11 = forward.y, m12 = up.y;
		float m20 = right.z, m21 = forward.z, m22 = up.z;
		float trace = m00 + m11 + m22;

		// Branching on the largest of the trace and the diagonal entries keeps s well away from
		// zero; for the identity frame the trace is 3 and s is 4, giving (0, 0, 0, 1).
		if( trace > 0 ) {
			float s = (float) Math.sqrt(trace + 1.0f) * 2.0f;
			out.set((m21 - m12) / s, (m02 - m20) / s, (m10 - m01) / s, 0.25f * s);
		} else if( m00 > m11 && m00 > m22 ) {
			float s = (float) Math.sqrt(1.0f + m00 - m11 - m22) * 2.0f;
			out.set(0.25f * s, (m01 + m10) / s, (m02 + m20) / s, (m21 - m12) / s);
		} else if( m11 > m22 ) {
			float s = (float) Math.sqrt(1.0f + m11 - m00 - m22) * 2.0f;
			out.set((m01 + m10) / s, 0.25f * s, (m12 + m21) / s, (m02 - m20) / s);
		} else {
			float s = (float) Math.sqrt(1.0f + m22 - m00 - m11) * 2.0f;
			out.set((m02 + m20) / s, (m12 + m21) / s, 0.25f * s, (m10 - m01) / s);
		}
	}

	public static void normalize(Quaternion q) {
		float length = (float) Math.sqrt(q.x * q.x + q.y * q.y + q.z * q.z + q.w * q.w);
		// A zero quaternion is left as it is, avoiding division by zero; (0, 0, 0, 2) becomes (0,
		// 0, 0, 1).
		if( length > 0 )
			q.set(q.x / length, q.y / length, q.z / length, q.w / length);
	}
}
