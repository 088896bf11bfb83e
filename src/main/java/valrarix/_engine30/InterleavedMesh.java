/*
 * Uploads one MeshData into two GL buffers, an interleaved vertex buffer and a 16-bit index
 * buffer, and later binds them for drawing. upload first works out per-vertex byte offsets and the
 * stride with computeOffsets, then takes MeshData's interleaved float array, storing it as half
 * floats when the GL wrapper supports them. drawFrame reuses those offsets, the stride and the
 * buffer ids to point each present attribute at the chosen frame, so upload must run before
 * drawFrame.
 */
package valrarix._engine30;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

// Mesh with all vertex attributes interleaved in a single buffer
public class InterleavedMesh extends Mesh {
	private int vertexBufferId;	
	private int frameTotal;
	
	// Number of bytes to jump fwd in the buffer to find next piece of data
	private int stride = 0;	
	/**
	 * Byte offsets inside one vertex; -1 means the attribute is absent from the data.
	 */
	private int vertexOffset = -1;
	private int normalOffset = -1;
	private int texCoordOffset  = -1;
	private int colorOffset  = -1;
	private int jointWeightOffset  = -1;
	private int jointIndexOffset  = -1;
	private int tangentOffset  = -1;
	
	/**
	 * Slot order and sizes must match what MeshData.buildInterleaved writes: position 3, normal 3,
	 * texture 2, color 4, joint indices 4, joint weights 4, tangent 4 components. Example with
	 * positions, normals, texture coordinates and tangents as 4-byte floats: offsets 0, 12, 24, 32
	 * and stride 48; with 2-byte halves: 0, 6, 12, 16 and stride 24.
	 */
	private void computeOffsets(MeshData data,boolean wantTangents, boolean hasHalf){
		stride = 0;
		
		int floatSize;
		
		if(hasHalf)
			floatSize = 2;
		else
			floatSize = 4;
		
		if( data.vertices != null ) {
			vertexOffset = stride ;
			stride += floatSize * 3;
		}
		
		// upload builds the interleaved array with normals whenever they exist, so this slot is
		// counted then.
		if( data.normals != null ) {
			normalOffset = stride ;
			stride += floatSize * 3;
		}
		
		if( data.texCoords != null ) {
			texCoordOffset = stride ;
			stride += floatSize*2 ;
		}	
		
		if( data.colors != null ) {
			colorOffset = stride ;
			stride += floatSize*4 ;
		}	
		
		if( data.jointIndices != null ) {
			jointIndexOffset = stride ;
			stride += floatSize*4 ;
		}	
		
		if( data.jointWeights != null ) {
			jointWeightOffset = stride ;
			stride += floatSize*4 ;
		}
		
		if( data.tangents != null ) {
			tangentOffset = stride ;
			stride += floatSize*4 ;
		}	
		
	}
	
	@Override
	public int getLastFrameIndex() {
		return frameTotal-1;
	}
	
	// Create the OpenGl buffers
	@Override
	public synchronized void upload(MeshData data, boolean generateTangents) {					
		name = (data.name != null ? data.name : "CreatedFromData");
		tags = data.userData;
		vertexCount = data.getVertexCount();
		
		// Tangents must exist before getInterleaved is called, because MeshData caches the
		// interleaved array and rebuilds it only when the normals flag changes.
		if( ( generateTangents == true ) && (data.tangents == null) ) {
			// Need tangents for this one, and we are missing them
			Log2.info("  - No tangents in data, generating");
			data.computeTangents();
		}
		
		IntBuffer mB = Utility.createIntBuffer(2);
		GL20.gl.glGenBuffers(2, mB);
		indexBuffer = mB.get(0);
		vertexBufferId = mB.get(1);
		
		boolean hasHalf = GL20.gl.supportsHalfFloat();
				
		if( hasHalf )
			componentType = 36193; // GL_HALF_FLOAT_OES
		else
			componentType = GLES20.GL_FLOAT;

		// Build buffer
		int bufByteSize;
		
		computeOffsets(data,generateTangents,hasHalf);
		
		// Interleaved array (only one allocation)
		boolean needNormals = data.normals != null;
		float interleavedData[] = data.getInterleaved(needNormals);
		Buffer vBuffer;
				
		if(hasHalf) {
			ShortBuffer sB = Utility.createShortBuffer(interleavedData.length);
			vBuffer = sB;
			
			for( int i=0,c=interleavedData.length;i<c;i++) {
				sB.put(Utility.floatToHalf(interleavedData[i]));				
			}
			
			// Two bytes per half-float component instead of four.
			bufByteSize = interleavedData.length * 2;
		} else  {
			FloatBuffer vB = Utility.createFloatBuffer(interleavedData.length);
		
			vBuffer = vB;
		
			Utility.copyToBuffer(interleavedData,0,vB,interleavedData.length);
		
			bufByteSize = interleavedData.length * 4;
		}
		
		// Rewinds after the puts so glBufferData reads from the first element.
		vBuffer.position(0);
		
		// 34962 == GLES20.GL_ARRAY_BUFFER
		// 34963 == GLES20.GL_ELEMENT_ARRAY_BUFFER
		
		GL20.gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);				
		GL20.gl.glBufferData(GLES20.GL_ARRAY_BUFFER, bufByteSize, vBuffer, GLES20.GL_STATIC_DRAW);
		GL20.gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER,0);
		
		// Create index buffer
		ShortBuffer iB = Utility.createShortBuffer(data.indices.length);
		iB.put(data.indices);
		((Buffer) iB).position(0);
		GL20.gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
		GL20.gl.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, data.indices.length*2, iB, GLES20.GL_STATIC_DRAW);	

		// Reset state changes while we're at it
		GL20.gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

		frameTotal = data.frameCount;
		indexCount = iB.capacity();		
	}
	
	// The vertex buffer too, which holds every attribute
	@Override
	public synchronized void releaseBuffers() {
		super.releaseBuffers();
		IntBuffer ids = Utility.createIntBuffer(1);
		ids.put(0, vertexBufferId);
		GL20.gl.glDeleteBuffers(1, ids);
	}
	
	// Prepare this frame's buffers
	@Override
	public void drawFrame(AttribLink link,int frameA,int frameB,float time) {
		// An out-of-range frame is logged and replaced by frame 0.
		if(frameA >= frameTotal || frameA < 0) {
			Log2.error("ERROR: InterleavedMesh.drawFrame (" + name + ") given a frameNum outside of frames.length: " + frameA);
			frameA = 0;
		}

		// Frames are stored back to back, each vertexCount * stride bytes long. Example: frame 2
		// of a 100-vertex mesh with stride 48 starts at byte 9600.
		int frameOffset = frameA * vertexCount * stride;
	
		link.bindAttribute(0,vertexBufferId,componentType,false,stride,frameOffset + vertexOffset);

		// Absent attributes keep offset -1, so the greater-than-zero test skips them; position
		// sits at offset 0 and is bound without a test.
		if( normalOffset > 0)
			link.bindAttribute(1,vertexBufferId,componentType,false,stride,frameOffset + normalOffset);
				
		link.bindAttribute(4,vertexBufferId,componentType,false,stride,frameOffset + texCoordOffset);

		
		if( colorOffset > 0)
			link.bindAttribute(2,vertexBufferId,componentType,false,stride,frameOffset + colorOffset);		

		if( jointIndexOffset > 0)
			link.bindAttribute(13,vertexBufferId, componentType,false,stride,frameOffset + jointIndexOffset);		

		if( jointWeightOffset > 0)
			link.bindAttribute(14,vertexBufferId, componentType,false,stride,frameOffset + jointWeightOffset);		
	
		if( tangentOffset > 0)
			link.bindAttribute(3,vertexBufferId, componentType,false,stride,frameOffset + tangentOffset);		
		
		GL20.gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
	}
}
