/*
 * Stores one tag's position, up and forward vectors for each animation frame in flat arrays of
 * three floats per frame, filled through the protected setters. getAnimQuat and getAnimPos lazily
 * build, on first use, a rotation quaternion from each frame's basis and a position quaternion
 * with w set to 1, and cache both arrays. Values set after that first call are not reflected in
 * the cached quaternions, so setters must finish before any lookup.
 */
package valrarix._engine30;

public class Tag {
	private String name;
	public final int frameCount;
	private final float positions[];
	private final float ups[];
	private final float forwards[];
	
	private Vector3 scratch;
	
	private Quaternion animQuats[]= null;	
	private Quaternion animPositions[]= null;	
	
	public Tag(int frameCount) {		
		this.frameCount = frameCount;
		
		positions = new float[this.frameCount * 3];
		ups = new float[this.frameCount * 3];
		forwards = new float[this.frameCount * 3];		
	}
	
	// Builds the per-frame rotation and position quaternions
	private void buildAnimations() {
		animQuats = new Quaternion[frameCount];
		animPositions = new Quaternion[frameCount];
		
		Vector3 right = new Vector3();
		Vector3 forward = new Vector3();
		Vector3 up = new Vector3();
		
		for(int i=0;i<frameCount;i++) {			
			getForward(forward, i);
			getUp(up, i);
			// right is the cross of forward and up, completing the basis handed to fromAxes.
			Vector3.cross(right, forward, up);			

			animQuats[i] = new Quaternion();
			QuaternionBasis.fromAxes(animQuats[i], right, forward, up);
			QuaternionBasis.normalize(animQuats[i]);
			
			animPositions[i] = new Quaternion();
			getPositionQuat(animPositions[i], i);
		}
	}
	
	// indexB may be -1 for no blend
	private void blendVector(Vector3 out, int index, int indexB, float blendAmount, float values[]){
		// Reads frame index from values, or lerps toward frame indexB; any bad frame or blend
		// amount logs and yields (0,0,1) instead of throwing.
		if(( (index*3) >= values.length) || (index < 0)) {
			Log2.error("ERROR: Tried to get tag value on invalid frame " + index);
			out.y = 0.0f;
			out.x = 0.0f;
			out.z = 1.0f;
			return;
		}
		
		// Blend amounts below 0.001 or indexB -1 return frame index exactly.
		if( ( blendAmount < 0.001 ) || ( indexB == -1 ) ) {
			// Ignore blend info		
			out.x = values[index*3+0];
			out.y = values[index*3+1];
			out.z = values[index*3+2];			
		} else {					
			if(((indexB*3) >= values.length)  || ( indexB < 0 ) || (blendAmount > 1.0f ) || (blendAmount < 0.0f) ) {
				Log2.error("ERROR: Tried to get tag value with invalid blend info!  blendNum=" + indexB + " blendAmount=" + blendAmount);
				out.y = 0.0f;
				out.x = 0.0f;
				out.z = 1.0f;
				return;
			}
			
			// Blend between two tag entries, index & indexB
			float aX = values[index*3+0];
			float aY = values[index*3+1];
			float aZ = values[index*3+2];		
			float bX = values[indexB*3+0];
			float bY = values[indexB*3+1];
			float bZ = values[indexB*3+2];
			
			float r = (1.0f - blendAmount);
			// Straight lerp			
			out.x = (aX * r + bX * blendAmount);
			out.y = (aY * r + bY * blendAmount);
			out.z = (aZ * r + bZ * blendAmount);
		}		
	}
	
	public String describeFrame(int frame) {
		// No bounds check, so a frame past frameCount throws ArrayIndexOutOfBoundsException.
		return "Tag Pos " + positions[frame*3] + " " + positions[frame*3+1] + " " + positions[frame*3+2] + "   Up: " +
			ups[frame*3]  + " " + ups[frame*3+1] + " " + ups[frame*3+2] +  "   Fw: " +
			forwards[frame*3]  + " " + forwards[frame*3+1] + " " + forwards[frame*3+2];
	}
	
	protected void setPosition(float x,float y,float z,int index) {
		positions[index*3+0] = x;
		positions[index*3+1] = y;
		positions[index*3+2] = z;
	}
			
	protected void setName(String name) {
		this.name = name;
	}
		
	protected void setUp(float x,float y,float z,int index) {		
		ups[index*3+0] = x;
		ups[index*3+1] = y;
		ups[index*3+2] = z;
	}	
	
	protected void setForward(float x,float y,float z,int index) {		
		forwards[index*3+0] = x;
		forwards[index*3+1] = y;
		forwards[index*3+2] = z;
	}
	
	public void getPositionQuat(Quaternion out,int frame){
		if( scratch == null )
			scratch = new Vector3();
		
		// Reuses the lazily created scratch vector, so concurrent calls would share it.
		blendVector(scratch,frame,-1,0,positions);
		out.set(scratch.x,scratch.y, scratch.z, 1.0f);
	}
	
	public void getForward(Vector3 out,int frame){	
		blendVector(out,frame,-1,0,forwards);
	}
	
	public void getUp(Vector3 out,int frame){
		blendVector(out,frame,-1,0,ups);
	}
	
	/**
	 * Returns the cached Quaternion itself, so a caller changing it alters the stored animation.
	 * An invalid frame falls back to frame 0, which throws ArrayIndexOutOfBoundsException when
	 * frameCount is 0.
	 */
	public Quaternion getAnimPos(int frame){		
		if(animPositions == null)
			buildAnimations();
		
		if((frame<0) || (frame >= animPositions.length)) {
			Log2.error("ERROR: animPos for invalid frame: " + frame + ", " + name);
			return animPositions[0];
		}
		else
			return animPositions[frame];
	}
	
	public Quaternion getAnimQuat(int frame){		
		if(animQuats == null)
			buildAnimations();
		
		if((frame<0) || (frame >= animQuats.length)) {
			Log2.error("ERROR: animQuat for invalid frame: " + frame + ", " + name);
			return animQuats[0];
		}
		else
			return animQuats[frame];
	}

	@Override
	public String toString() {
		return describeFrame(0);
	}
}
