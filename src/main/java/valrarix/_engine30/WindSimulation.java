/*
 * For each flag vertex, computes an offset out of the flag's plane, a surface normal and a wave
 * value, built from two travelling sine waves summed and scaled to -1..1. The constructor fixes
 * the grid size and the seeded phases, then calls update(0), so the buffers are filled before the
 * first frame. Each update adds dt to the running time and rewrites every entry with absolute
 * puts, which leaves each buffer's position at 0. The same three buffer objects are returned every
 * time, so a reader sees each update in place.
 */
package valrarix._engine30;

import java.nio.FloatBuffer;
import java.util.Random;

/**
 * The flag's motion in the wind, worked out each frame for every vertex of the flag mesh and fed
 * to the flag shader by Graphics.drawAnimatedMesh. The flag mesh is a grid stored column by
 * column from the pole outward: vertex i lies in column i / rows, row i % rows (row 0 at the
 * bottom). A wave runs along the flag from the pole, with a faster ripple over it.
 */
public class WindSimulation {
	// In the flag mesh's units: the flag is 8 long and 4 high, and waves out to 0.5 at the tip
	private static final float LENGTH = 8.0f, HEIGHT = 4.0f, AMPLITUDE = 0.5f;
	// Waves along the flag, and the wave's slant from bottom to top, in radians
	private static final float WAVES = 1.5f, SLANT = 0.6f;
	/**
	 * The ripple's weight against the main wave, the number of ripples along the flag, and its
	 * cycles per unit of time against the main wave's one.
	 */
	private static final float RIPPLE = 0.3f, RIPPLES = 3.0f, RIPPLE_SPEED = 1.7f;
	private static final float TWO_PI = (float) (2 * Math.PI);

	private final int rows;
	private final int columns;
	private final boolean pinned;
	private final float wavePhase;
	private final float ripplePhase;
	private final FloatBuffer positions;
	private final FloatBuffer normals;
	private final FloatBuffer offsets;
	private float time;

	/**
	 * @param seed        picks the phases of the wave and the ripple
	 * @param vertexCount the flag mesh's vertex count
	 * @param rows        vertices in each column of the grid (the flag's height); vertexCount / 20
	 *                    for a flag twenty columns long
	 * @param pinned      holds the pole edge (column 0) still; else the whole flag waves alike
	 */
	public WindSimulation(int seed, int vertexCount, float rows, boolean pinned) {
		// With 200 vertices and rows of 10, the grid is 20 columns of 10. rows is rounded, and
		// both counts are at least 1.
		this.rows = Math.max(1, Math.round(rows));
		this.columns = Math.max(1, vertexCount / this.rows);
		this.pinned = pinned;
		Random random = new Random(seed);
		wavePhase = random.nextFloat() * TWO_PI;
		ripplePhase = random.nextFloat() * TWO_PI;
		positions = Utility.createFloatBuffer(vertexCount * 3);
		normals = Utility.createFloatBuffer(vertexCount * 3);
		offsets = Utility.createFloatBuffer(vertexCount);
		update(0);
	}

	// Advances the wind by dt seconds (already scaled by the wind's speed)
	public void update(float dt) {
		time += dt;
		for( int c = 0; c < columns; c++ ) {
			float u = columns > 1 ? c / (float) (columns - 1) : 0;
			// When pinned, the wave's height grows linearly from 0 at the pole column to AMPLITUDE
			// at the tip. amplitudeSlope is the derivative of that growth along u, and the normal
			// needs it.
			float amplitude = pinned ? AMPLITUDE * u : AMPLITUDE;
			float amplitudeSlope = pinned ? AMPLITUDE : 0;
			for( int r = 0; r < rows; r++ ) {
				float v = rows > 1 ? r / (float) (rows - 1) : 0;
				double wave = TWO_PI * (WAVES * u - time) + SLANT * v + wavePhase;
				double ripple = TWO_PI * (RIPPLES * u - RIPPLE_SPEED * time) + ripplePhase;
				// The cloth's shape, -1..1, and its slopes along and up the flag
				float shape = (float) (Math.sin(wave) + RIPPLE * Math.sin(ripple)) / (1 + RIPPLE);
				float slopeU = (float) (TWO_PI * (WAVES * Math.cos(wave) + RIPPLE * RIPPLES * Math.cos(ripple))) / (1 + RIPPLE);
				float slopeV = (float) (SLANT * Math.cos(wave)) / (1 + RIPPLE);

				// Out of the flag's plane (y); the normal faces -y, toward the camera
				float dx = (amplitudeSlope * shape + amplitude * slopeU) / LENGTH;
				// The normal of the surface y = amplitude * shape is (dy/dx, -1, dy/dz) divided by
				// its length. Dividing by LENGTH and HEIGHT turns slopes per unit of u and v into
				// slopes per mesh unit.
				float dz = amplitude * slopeV / HEIGHT;
				float length = (float) Math.sqrt(dx * dx + 1 + dz * dz);

				int i = c * rows + r;
				positions.put(i * 3, 0);
				positions.put(i * 3 + 1, amplitude * shape);
				positions.put(i * 3 + 2, 0);
				normals.put(i * 3, dx / length);
				normals.put(i * 3 + 1, -1 / length);
				normals.put(i * 3 + 2, dz / length);
				offsets.put(i, shape);
			}
		}
	}

	// Each vertex's displacement from its place in the mesh, 3 floats a vertex
	public FloatBuffer getPositions() {
		return positions;
	}

	// Each vertex's normal, 3 floats a vertex
	public FloatBuffer getNormals() {
		return normals;
	}

	// Each vertex's place in the wave, -1 (trough) to 1 (crest), for shading the folds
	public FloatBuffer getOffsets() {
		return offsets;
	}
}
