/*
 * Looks up, once per linked program, the GL location of every numbered attribute and uniform slot,
 * then feeds vertex data and uniform values through those cached locations. Attribute slots
 * remember whether they were enabled, so disableAttributes switches off exactly those; Graphics
 * calls it after every mesh. Slots with no name, and names the program does not use, hold -1, and
 * the attribute methods skip them.
 */
package valrarix._engine30;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * One linked shader program. The engine names attributes and uniforms by number; this maps each
 * number to the name the shaders use and to its location in this program (-1 when unused).
 */
public class AttribLink {
	// Slots 0 to 14 are attributes, the rest uniforms
	private static final int FIRST_UNIFORM = 15;
	/**
	 * Attribute slots that Graphics.drawAnimatedMesh fills per vertex from memory.
	 */
	static final int WIND_POSITION = 9, WIND_NORMAL = 10, WIND_OFFSET = 11;
	/**
	 * Uniform slots that Graphics fills on every draw.
	 */
	static final int MVP_MATRIX = 40, MODEL_MATRIX = 41;

	/**
	 * Indexed by slot; the constructor resolves a null entry to -1.
	 */
	private static final String NAMES[] = new String[42];
	/**
	 * Components per vertex for each attribute slot, passed as the size to glVertexAttribPointer;
	 * the unnamed slots hold 0.
	 */
	private static final int SIZES[] = {3, 3, 4, 4, 2, 0, 3, 3, 4, 3, 3, 1, 0, 4, 4};
	static {
		NAMES[0] = "a_position";
		NAMES[1] = "a_normal";
		NAMES[2] = "a_color";
		NAMES[3] = "a_tangent";
		NAMES[4] = "a_texCoord";
		// The frame blended toward
		NAMES[6] = "a_position2";
		NAMES[7] = "a_normal2";
		NAMES[8] = "a_tangent2";
		NAMES[WIND_POSITION] = "a_windPosition";
		NAMES[WIND_NORMAL] = "a_windNormal";
		NAMES[WIND_OFFSET] = "a_windOffset";
		NAMES[13] = "a_jointIndices";
		NAMES[14] = "a_jointWeights";
		NAMES[15] = "s_diffuse";
		NAMES[18] = "s_blend";
		NAMES[19] = "s_envmap";
		NAMES[20] = "s_mask";
		NAMES[31] = "u_blendRatio";
		NAMES[32] = "u_vector0";
		NAMES[33] = "u_vector1";
		NAMES[34] = "u_vector2";
		NAMES[MVP_MATRIX] = "u_mvp";
		NAMES[MODEL_MATRIX] = "u_model";
	}

	final int program;
	/**
	 * One location per slot, filled once in the constructor; -1 means the program does not have
	 * it.
	 */
	private final int locations[] = new int[NAMES.length];
	/**
	 * Only attribute slots can be enabled, so this covers only the indices below FIRST_UNIFORM.
	 */
	private final boolean enabled[] = new boolean[FIRST_UNIFORM];

	AttribLink(int program) {
		this.program = program;
		// Needs the program's GL context to be current on this thread, like every call in this
		// class.
		for( int slot = 0; slot < NAMES.length; slot++ ) {
			if( NAMES[slot] == null )
				locations[slot] = -1;
			else if( slot < FIRST_UNIFORM )
				locations[slot] = GL20.gl.glGetAttribLocation(program, NAMES[slot]);
			else
				locations[slot] = GL20.gl.glGetUniformLocation(program, NAMES[slot]);
		}
	}

	public boolean hasAttrib(int slot) {
		return locations[slot] >= 0;
	}

	// Feeds a whole vertex buffer object to the attribute
	public void setAttribBuffer(int slot, int buffer, int type, boolean normalized) {
		// Stride 0 means tightly packed, and offset 0 starts at the buffer's first byte, so the
		// buffer must hold only this attribute.
		bindAttribute(slot, buffer, type, normalized, 0, 0);
	}

	// Feeds the attribute from a buffer object, stride and offset in bytes
	public void bindAttribute(int slot, int buffer, int type, boolean normalized, int stride, int offset) {
		if( !hasAttrib(slot) )
			return;
		// glVertexAttribPointer records whichever buffer is bound to GL_ARRAY_BUFFER, so the
		// buffer must be bound first.
		GL20.gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
		// For example, slot 4 (a_texCoord) reads 2 components per vertex.
		GL20.gl.glVertexAttribPointer(locations[slot], SIZES[slot], type, normalized, stride, offset);
		enable(slot);
	}

	// Feeds the attribute from memory, tightly packed floats
	void setAttribArray(int slot, FloatBuffer data) {
		if( !hasAttrib(slot) )
			return;
		// With no array buffer bound, GL reads the pointer as client memory instead of as an
		// offset into a buffer object.
		GL20.gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		// GL reads from the buffer's current position, so rewinding makes it start at the first
		// float.
		data.position(0);
		GL20.gl.glVertexAttribPointer(locations[slot], SIZES[slot], GLES20.GL_FLOAT, false, 0, data);
		enable(slot);
	}

	private void enable(int slot) {
		GL20.gl.glEnableVertexAttribArray(locations[slot]);
		enabled[slot] = true;
	}

	// After a draw, so the next mesh starts with no stale arrays
	void disableAttributes() {
		// Every flag is cleared, whether or not its slot was enabled, so the next draw starts from
		// all false.
		for( int slot = 0; slot < enabled.length; slot++ ) {
			if( enabled[slot] )
				GL20.gl.glDisableVertexAttribArray(locations[slot]);
			enabled[slot] = false;
		}
	}

	// Points the sampler at the texture unit, and makes that unit the one textures.bind uses
	public void setSampler(int slot, int unit) {
		// Leaves this unit active, so a later glBindTexture attaches its texture to this unit.
		GL20.gl.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
		// Unlike the attribute methods, there is no -1 check here; GL ignores uniform writes to
		// location -1.
		GL20.gl.glUniform1i(locations[slot], unit);
	}

	public void setUniform(int slot, float value) {
		GL20.gl.glUniform1f(locations[slot], value);
	}

	public void setUniform(int slot, Vector3 value) {
		setVector3(slot, value.x, value.y, value.z);
	}

	public void setVector3(int slot, float x, float y, float z) {
		GL20.gl.glUniform3f(locations[slot], x, y, z);
	}

	void setMatrix(int slot, float matrix[]) {
		// Column-major data, hence transpose false, which matches Matrix4 and
		// android.opengl.Matrix.
		GL20.gl.glUniformMatrix4fv(locations[slot], 1, false, matrix, 0);
	}
}
