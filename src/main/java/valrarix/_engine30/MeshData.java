/*
 * Holds a mesh's raw arrays, where positions, normals and tangents carry every animation frame
 * back to back, while texture coordinates, colors and joint data hold one frame that is reused for
 * each. computeTangents derives per-vertex tangents frame by frame: accumulateTangents adds each
 * triangle's tangent and bitangent into per-vertex sums, and packTangent orthogonalizes them
 * against the normal and packs them into signed bytes. buildInterleaved flattens everything into
 * one float array per vertex for upload, and getInterleaved caches that array. Tangents must be
 * computed before the first getInterleaved call, or the cached array will lack them.
 */
package valrarix._engine30;

import java.util.Arrays;
import java.util.LinkedHashMap;

// Raw data for a mesh.  For meshes with animation data, there will be more than one frame's worth
public class MeshData {
	public String name;
	/**
	 * Three floats per vertex per frame; getVertexCount depends on its length being divisible by 3
	 * * frameCount.
	 */
	public final float vertices[];
	public final byte normals[];
	public byte tangents[];
	public byte jointIndices[];
	public byte jointWeights[];
	public final float texCoords[];
	public final byte colors[];
	public final short indices[];
	public final int frameCount;
	
	public LinkedHashMap userData;
	
	private float interleaved[];	
	private boolean interleavedNormals;
	
	public MeshData(float vertices[], byte normals[], byte tangents[], byte jointIndices[], byte jointWeights[], float texCoords[], byte colors[],  short indices[], int frameCount) {
		this.vertices = vertices;
		this.normals = normals;
		this.tangents = tangents;
		this.jointIndices = jointIndices;
		this.jointWeights = jointWeights;
		this.texCoords = texCoords;
		this.colors = colors;
		this.indices = indices;
		this.frameCount = frameCount;		
	}

	/**
	 * Static scratch vectors shared by every packTangent call, so those calls must not overlap
	 * across threads.
	 */
	private static final Vector3 scratchA = new Vector3();
	private static final Vector3 scratchB = new Vector3();
	
	// Packs the info into 4 signed bytes per vertex, with the last one being a +/- 1.0 sign
	private static void packTangent(byte tgnt[], float tangSums[],float btgntSums[],byte normals[], int destIndex, int vertexIndex) {
		// The sums are read at the vertex's own slot, while destIndex picks the slot across all
		// frames: 3 bytes each in normals, 4 in tgnt.
		final int norOfs = vertexIndex * 3;
		final int frameNorOfs = destIndex * 3;
		final int bucketOfs = destIndex * 4;
		
		// Gram Schmidt orthonormalization
		scratchA.set(normals[frameNorOfs + 0],normals[frameNorOfs+1],normals[frameNorOfs+2]);
		scratchA.normalize();
		scratchB.set(tangSums[norOfs+0],tangSums[norOfs+1],tangSums[norOfs+2]);
		
		float dp = scratchA.dot(scratchB);
		scratchA.scale(dp);
		scratchB.subtract(scratchA);
		scratchB.normalize();
		
		
		// Find the handedness
		scratchA.set(normals[frameNorOfs + 0],normals[frameNorOfs+1],normals[frameNorOfs+2]);
		scratchA.normalize();
		Vector3.cross(scratchA, scratchA, scratchB);
		// scratchA now holds the cross of the normal and the orthogonalized tangent; its dot with
		// the bitangent sum decides the sign.
		dp = scratchA.dot(btgntSums[norOfs+0],btgntSums[norOfs+1],btgntSums[norOfs+2]);
		float handedness = 1.0f;
		if( dp < 0 )
			handedness = -1.0f;
		
		// Unit components are scaled by 127 into signed bytes; buildInterleaved divides by 127 to
		// restore them.
		tgnt[bucketOfs+0] = (byte) (scratchB.x * 127.0f);
		tgnt[bucketOfs+1] = (byte) (scratchB.y * 127.0f);
		tgnt[bucketOfs+2] = (byte) (scratchB.z * 127.0f);
		tgnt[bucketOfs+3] = (byte) (handedness * 127.0f);
	}
	
	// Adds the tangent and bitangent of one triangle to the sums of its three vertices
	private static void accumulateTangents(float tangSums[],float btgntSums[], float vertices[],float texCoords[], int ofsA, int vertOfs, int vaI, int vbI, int vcI) {
		float cax = vertices[vbI*3 + vertOfs+0] - vertices[vaI*3 + vertOfs+0];
		float cbx = vertices[vcI*3 + vertOfs+0] - vertices[vaI*3 + vertOfs+0];
		float cay = vertices[vbI*3 + vertOfs+1] - vertices[vaI*3 + vertOfs+1];
		float cby = vertices[vcI*3 + vertOfs+1] - vertices[vaI*3 + vertOfs+1];
		float caz = vertices[vbI*3 + vertOfs+2] - vertices[vaI*3 + vertOfs+2];
		float cbz = vertices[vcI*3 + vertOfs+2] - vertices[vaI*3 + vertOfs+2];
		float csu = texCoords[vbI*2 + 0] - texCoords[vaI*2 + 0];
		float ctu = texCoords[vcI*2 + 0] - texCoords[vaI*2 + 0];
		float csv = texCoords[vbI*2 + 1] - texCoords[vaI*2 + 1];
		float ctv = texCoords[vcI*2 + 1] - texCoords[vaI*2 + 1];
		
		float tx,ty,tz;
		float bx,by,bz;
		
		// den is the determinant of the texture-coordinate edges. Example: edges (1,0) and (0,1)
		// give den 1, so the tangent equals edge b-a and the bitangent edge c-a. A zero den, from
		// degenerate texture coordinates, adds nothing to the sums.
		float den = csu * ctv - ctu * csv;
		
		if( den != 0.0f ) {
			float r = 1.0f /  den;			
			
			tx = (ctv * cax - csv * cbx) * r;
			ty = (ctv * cay - csv * cby) * r;
			tz = (ctv * caz - csv * cbz) * r;
			
			bx = (csu * cbx - ctu * cax) * r;
			by = (csu * cby - ctu * cay) * r;
			bz = (csu * cbz - ctu * caz) * r;
		} else{
			tx = 0.0f;
			ty = 0.0f;
			tz = 0.0f;
			
			bx = 0.0f;
			by = 0.0f;
			bz = 0.0f;
		}
		
		tangSums[vaI*3 + ofsA + 0] += tx;
		tangSums[vaI*3 + ofsA + 1] += ty;
		tangSums[vaI*3 + ofsA + 2] += tz;	
		tangSums[vbI*3 + ofsA + 0] += tx;
		tangSums[vbI*3 + ofsA + 1] += ty;
		tangSums[vbI*3 + ofsA + 2] += tz;
		tangSums[vcI*3 + ofsA + 0] += tx;
		tangSums[vcI*3 + ofsA + 1] += ty;
		tangSums[vcI*3 + ofsA + 2] += tz;	
		
		btgntSums[vaI*3 + ofsA + 0] += bx;
		btgntSums[vaI*3 + ofsA + 1] += by;
		btgntSums[vaI*3 + ofsA + 2] += bz;	
		btgntSums[vbI*3 + ofsA + 0] += bx;
		btgntSums[vbI*3 + ofsA + 1] += by;
		btgntSums[vbI*3 + ofsA + 2] += bz;
		btgntSums[vcI*3 + ofsA + 0] += bx;
		btgntSums[vcI*3 + ofsA + 1] += by;
		btgntSums[vcI*3 + ofsA + 2] += bz;		
	}	
	
	public void computeTangents() {		
		// Step one, make float arrays for the summations
		int vertexCount = getVertexCount();
		int triangleCount = indices.length / 3;
		
		// One sum array sized for a single frame, cleared and reused for each frame; tangents is
		// sized for all frames at 4 bytes each.
		float[] tangSums = new float[vertexCount * 3] ;
		float[] btgntSums = new float[vertexCount * 3] ;
		tangents = new byte[vertexCount*4*frameCount];
		
		for( int i=0;i<frameCount;i++) {		
			// Each frame sums its own triangles
			Arrays.fill(tangSums, 0.0f);
			Arrays.fill(btgntSums, 0.0f);
			for( int tri=0;tri<triangleCount;tri++) {	
				// vertOfs, i*3*vertexCount, selects this frame's positions, while texture
				// coordinates are shared. Masking with 0xffff reads indices above 32767 as
				// unsigned.
				accumulateTangents(tangSums,btgntSums,vertices,texCoords,0,i*3*vertexCount,indices[tri*3+0] & 0xffff,indices[tri*3+1] & 0xffff,indices[tri*3+2] & 0xffff);
			}
			
			// Now pack the tangents into the tangent array
			for(int n=0;n<vertexCount;n++) {
				// Example: 100 vertices, frame 1, vertex 5 gives destIndex 105, so tangent bytes
				// 420 to 423 and normal bytes 315 to 317.
				int destIndex = i*vertexCount + n;
				MeshData.packTangent(tangents,tangSums,btgntSums,normals,destIndex,n);
			}
		}
	}
	
	// Creates an interleaved array - position, normal, tex in one array
	public void buildInterleaved(boolean withNormals) {
		// Texture coordinates, colors and joint data hold one frame only and are repeated for each
		// frame.
		int totalLength = (vertices.length + texCoords.length * frameCount);
		
		if( withNormals == true )
			totalLength += normals.length;
		
		if( colors != null) {
			totalLength += colors.length * frameCount;
		}
		
		if( jointIndices != null) {
			totalLength += jointIndices.length * frameCount;
		}
		
		if( jointWeights != null) {
			totalLength += jointWeights.length * frameCount;
		}
		
		if( tangents != null) {
			totalLength += tangents.length;
		}
	
		interleaved = new float[totalLength];

		int interIndex = 0;

		Vector3 normal = new Vector3();		
		int vertexCount = getVertexCount();
		
		for(int i=0, count = vertexCount * frameCount;i<count;i++) {
			interleaved[interIndex++] = vertices[i*3+0];
			interleaved[interIndex++] = vertices[i*3+1];
			interleaved[interIndex++] = vertices[i*3+2];
			
			if( withNormals == true ) {
				// Byte normals are normalized to unit floats, so the byte scale does not matter
				// here.
				normal.set(  normals[i*3+0], normals[i*3+1], normals[i*3+2] );			
				normal.normalize();			
				interleaved[interIndex++] = normal.x;
				interleaved[interIndex++] = normal.y;
				interleaved[interIndex++] = normal.z;
			}
			
			// texI wraps the running vertex index back into the first frame, so per-frame-shared
			// data is repeated for each frame.
			int texI = i % vertexCount;
			interleaved[interIndex++] = texCoords[texI*2+0];
			interleaved[interIndex++] = texCoords[texI*2+1];
			
			if( colors != null ) {
				// Colors and joint weights become 0..1 from unsigned bytes, and joint indices keep
				// their raw signed byte value.
				interleaved[interIndex++] = (colors[texI*4 + 0]&0xff)/255.0f;
				interleaved[interIndex++] = (colors[texI*4 + 1]&0xff)/255.0f;
				interleaved[interIndex++] = (colors[texI*4 + 2]&0xff)/255.0f;
				interleaved[interIndex++] = (colors[texI*4 + 3]&0xff)/255.0f;
			}	
			
			if( jointIndices != null ) {
				interleaved[interIndex++] = jointIndices[texI*4 + 0];
				interleaved[interIndex++] = jointIndices[texI*4 + 1];
				interleaved[interIndex++] = jointIndices[texI*4 + 2];
				interleaved[interIndex++] = jointIndices[texI*4 + 3];
			}	
			
			if( jointWeights != null ) {
				interleaved[interIndex++] = (jointWeights[texI*4 + 0]&0xff)/255.0f;
				interleaved[interIndex++] = (jointWeights[texI*4 + 1]&0xff)/255.0f;
				interleaved[interIndex++] = (jointWeights[texI*4 + 2]&0xff)/255.0f;
				interleaved[interIndex++] = (jointWeights[texI*4 + 3]&0xff)/255.0f;
			}			
			
			if( tangents != null ) {
				interleaved[interIndex++] = (tangents[i*4 + 0])/127.0f;
				interleaved[interIndex++] = (tangents[i*4 + 1])/127.0f;
				interleaved[interIndex++] = (tangents[i*4 + 2])/127.0f;
				interleaved[interIndex++] = (tangents[i*4 + 3])/127.0f;
			}
		}
		
		interleavedNormals = withNormals;
	}
		
	// Number of vertices in a single frame, if animation data
	public int getVertexCount() {
		// Example: 600 position floats over 2 frames gives 100 vertices; a frameCount of 0 throws
		// ArithmeticException.
		return vertices.length / 3 / frameCount;
	}
	
	// Returns the same float array each time (valid until the next time this is called)
	public float[] getInterleaved(boolean withNormals) {
		// Reuses the cached array unless it was built with a different normals flag; it is not
		// rebuilt when other arrays, such as tangents, change.
		if( ( interleaved == null ) || ( withNormals != interleavedNormals ))
			buildInterleaved(withNormals);
				
		return interleaved;		
	}
}
