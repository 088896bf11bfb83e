/*
 * Keeps linked GL programs in a map by name. createShader reads each GLSL source through
 * AssetLoader, compiles the vertex shader and then the fragment shader, links them into one
 * program and stores its AttribLink, which getShader returns later. Every GL call goes through
 * GL20.gl.
 */
package valrarix._engine30;

import android.opengl.GLES20;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

// Shader programs by name, built from GLSL sources found as AssetLoader finds them (".glsl")
public class ShaderManager {
	private final HashMap<String, AttribLink> shaders = new HashMap<>();

	/**
	 * Compiles the vertex and pixel sources and links them under name. Compile and link errors
	 * are logged; a missing source throws, as nothing can draw without it.
	 */
	public AttribLink createShader(String name, String vertexName, String pixelName) {
		int program = GL20.gl.glCreateProgram();
		GL20.gl.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertexName));
		GL20.gl.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, pixelName));
		GL20.gl.glLinkProgram(program);

		int status[] = new int[1];
		GL20.gl.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		// A failed link is only logged: the program is still wrapped and stored, so getShader
		// returns it under that name.
		if( status[0] == 0 )
			Log2.error("ShaderManager: ERROR linking " + name + ": " + GL20.gl.glGetProgramInfoLog(program));

		AttribLink link = new AttribLink(program);
		// Calling createShader again with the same name replaces the stored link.
		shaders.put(name, link);
		return link;
	}

	public AttribLink getShader(String name) {
		// Returns null for a name that was never created.
		return shaders.get(name);
	}

	private static int compile(int type, String sourceName) {
		int shader = GL20.gl.glCreateShader(type);
		GL20.gl.glShaderSource(shader, readSource(sourceName));
		GL20.gl.glCompileShader(shader);

		int status[] = new int[1];
		GL20.gl.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if( status[0] == 0 )
			Log2.error("ShaderManager: ERROR compiling " + sourceName + ": " + GL20.gl.glGetShaderInfoLog(shader));
		return shader;
	}

	/**
	 * Reads the whole stream in 4 KB chunks and decodes it as UTF-8. Any IOException, including a
	 * missing asset, becomes an IllegalStateException, which is why createShader throws for an
	 * absent source.
	 */
	static String readSource(String sourceName) {
		try( InputStream in = AssetLoader.open(sourceName, ".glsl") ) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte buffer[] = new byte[4096];
			for( int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			return out.toString("UTF-8");
		} catch( IOException e ) {
			throw new IllegalStateException("ShaderManager: no shader source " + sourceName, e);
		}
	}
}
