package valrarix._engine30;

/**
 * Running totals for one mesh, all starting at zero.
 */
public class MeshCounts {
	final Mesh mesh;
	public int vertexCount;
	public int indexCount;
	public int triangleCount;
		
	protected MeshCounts(Mesh mesh) {
		this.mesh = mesh;
		this.vertexCount =  0;
		this.indexCount = 0;
		this.triangleCount = 0;		
	}
}
