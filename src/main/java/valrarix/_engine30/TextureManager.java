/*
 * Caches GL texture ids by name. loadTextureWithFlags decodes a PNG from AssetLoader into a
 * Bitmap, uploads it to a new texture, sets filtering and wrapping, and records the id;
 * loadTexture, bind and exists all work through that cache. Failures are not cached, so an
 * unreadable image is tried again, and logged again, on every load.
 */
package valrarix._engine30;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

// 2D textures by name, decoded from PNGs found as AssetLoader finds them (".png")
public class TextureManager {
	private final HashMap<String, Integer> textures = new HashMap<>();

	// Mipmapped and repeating
	public int loadTexture(String name) {
		return loadTextureWithFlags(name, true, false);
	}

	/**
	 * mipmaps: builds a mipmap chain and filters with it (else plain linear); clamp: clamps to the
	 * edge (else repeats). Returns the GL texture, or 0 when the image can't be read; a name
	 * already loaded keeps its first flags.
	 */
	public int loadTextureWithFlags(String name, boolean mipmaps, boolean clamp) {
		Integer loaded = textures.get(name);
		if( loaded != null )
			return loaded;

		Bitmap bitmap;
		// A failed open and a stream that BitmapFactory can't decode both end up at the null check
		// below.
		try( InputStream in = AssetLoader.open(name, ".png") ) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch( IOException e ) {
			bitmap = null;
		}
		if( bitmap == null ) {
			Log2.error("TextureManager: ERROR loading " + name);
			return 0;
		}

		int ids[] = new int[1];
		GL20.gl.glGenTextures(1, ids, 0);
		GL20.gl.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		// After texImage2D the pixels are held by GL, so the Bitmap's memory can be freed straight
		// away.
		bitmap.recycle();

		if( mipmaps )
			GL20.gl.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
		int wrap = clamp ? GLES20.GL_CLAMP_TO_EDGE : GLES20.GL_REPEAT;
		GL20.gl.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, mipmaps ? GLES20.GL_LINEAR_MIPMAP_LINEAR : GLES20.GL_LINEAR);
		GL20.gl.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GL20.gl.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
		GL20.gl.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);

		textures.put(name, ids[0]);
		return ids[0];
	}

	// Binds to the unit the shader's last setSampler chose, loading the texture first if needed
	public void bind(String name) {
		// A name whose image can't be read binds texture 0.
		GL20.gl.glBindTexture(GLES20.GL_TEXTURE_2D, loadTexture(name));
	}

	// True when a texture of that name is loaded or can be
	public boolean exists(String name) {
		if( textures.containsKey(name) )
			return true;
		try {
			// Only opens and closes the asset; nothing is decoded or uploaded, so the name stays
			// unloaded.
			AssetLoader.open(name, ".png").close();
			return true;
		} catch( IOException e ) {
			return false;
		}
	}

	public void unloadAll() {
		for( int id : textures.values() )
			GL20.gl.glDeleteTextures(1, new int[] {id}, 0);
		textures.clear();
	}
}
