package valrarix._engine30;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class MeshManager {	
	private HashMap<String, Mesh> meshes = new HashMap<>();
			
	// Most recently looked up mesh, to skip repeated map lookups
	private String lastName= null;
	private Mesh lastMesh = null;

	/**
	 * Tries a resource first, then the asset with ".model" appended. A failure to close the stream
	 * is ignored.
	 */
	public static MeshData readModel(String modelName)throws IOException {
		InputStream iS = AssetLoader.open(modelName, ".model");
		
		Log2.info("MeshManager reading " + modelName);
		
		MeshData mData = Mesh.loadMesh(modelName,iS);
		
		try{ 
			iS.close();
		} catch( IOException e ) { }
				
		return mData;
	}

	// Create a placeholder for missing objects
	private synchronized MeshData createPlaceholderModel(String name) {
		int frames = 1;
		
		// Simple wedge
		float vertices[] = {-1.0f,0.0f,-1.0f,   0.0f,0.0f,1.0f, 1.0f,0.0f,-1.0f};
		byte normals[] = new byte[9];
		
		normals[0] = 127;
		normals[3] = 127;
		normals[6] = 127;
		
		float texCoords[] = {-1.0f,-1.0f, 0.0f,1.0f,  1.0f, -1.0f };
		
		// Indices 0,1,2 then 1,0,2: the same triangle wound both ways, visible from either side.
		short indices[] = new short[6];
		indices[1] = 1;indices[2] = 2;
		indices[3] = 1;indices[5] = 2;
		
		// Named after the missing model, so it is stored under that name and not read again
		MeshData placeholder = new MeshData(vertices,normals,null,null,null,texCoords,null,indices,frames);
		placeholder.name = name;
		return placeholder;
	}	
		
	// Callable as soon as the MeshData structure has been created
	public synchronized Mesh addMesh(MeshData data, boolean generateTangents,Mesh existingMesh){
		// Keyed on data.name; a name already present returns the stored mesh without uploading.
		if( isLoaded(data.name) ) {
			return findMesh(data.name);
		}
		
		Mesh m;
				
		if(existingMesh == null){			
			// Only single-frame data goes into an InterleavedMesh.
			if(data.frameCount == 1)
				m = new InterleavedMesh();
			else 
				m = new Mesh();
		} else
			m = existingMesh;
		
		m.upload(data,generateTangents);
		meshes.put(data.name,m);					
		
		return m;
	}
	
	public Mesh loadMesh(String name){
		return loadMesh(name,false,null);
	}

	public synchronized Mesh loadMesh(String name,boolean generateTangents,Mesh existingMesh){		
		if( isLoaded(name) ) {			
			Log2.info("MeshManager: Already loaded " + name);
			return findMesh(name);
		}
		
		MeshData data;
		
		try{
			data = readModel(name);
		} catch( Exception e ){
			Log2.error("MeshManager: ERROR opening " + name);
			data = createPlaceholderModel(name);
		}		
		
		return addMesh(data,generateTangents,existingMesh);
	}	
	
	public synchronized void unloadAll() {		
		Log2.info("MeshManager unloading all meshes");
		
		// Buffers are released before the map is cleared, and the remembered lookup is dropped so
		// it cannot return a released mesh.
		for( String k: meshes.keySet()) {
			Mesh tmp = meshes.get(k);
			tmp.releaseBuffers();
		}
		
		meshes.clear();
		lastName = null;
		lastMesh = null;
	}	
	
	public synchronized boolean isLoaded(String name){
		return meshes.containsKey(name);	
	}
	
	public synchronized Mesh getMesh(String name) {
		// Retrieves a mesh, loading first if needed
		return loadMesh(name,false,null);
	}

	public synchronized Mesh findMesh(String name) {		
		// Only a single mesh is remembered at a time (to prevent lots of lookups)
	
		Mesh tmp;
		
		// Compares references, not contents; an equal string held in another object goes to the
		// map lookup.
		if( name == lastName )
			return this.lastMesh;

		tmp = meshes.get(name);
		
		if( tmp == null ) {
			Log2.info("MeshManager: Couldn't find " + name + ", attempting to load...");
			
			getMesh(name);
			tmp = meshes.get(name);
		}
		
		lastName = name;
		lastMesh = tmp;
		
		return tmp;
	}
}
