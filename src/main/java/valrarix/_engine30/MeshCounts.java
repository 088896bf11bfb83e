package valrarix._engine30;

/**
 * The GL buffer ids of one frame of a mesh, all starting at zero.
 */
public class MeshCounts {
	final Mesh mesh;
	public int positionBuffer;
	public int normalBuffer;
	public int tangentBuffer;
		
	protected MeshCounts(Mesh mesh) {
		this.mesh = mesh;
		this.positionBuffer =  0;
		this.normalBuffer = 0;
		this.tangentBuffer = 0;		
	}
}
