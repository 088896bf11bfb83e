/*
 * Opens the app's data as input streams through one static Context: a raw resource by name, an
 * asset by path, or open, which tries the raw resource and falls back to the asset. setContext
 * must run before any open call, since every method reads the shared context field.
 */
package valrarix._engine30;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;

/**
 * The app's context, and the streams of its data: a raw resource by name, else an asset. The
 * services set the context before a renderer is made.
 */
public class AssetLoader {
	/**
	 * Shared by every caller; while it is still null, each open method throws
	 * NullPointerException.
	 */
	private static Context context;

	public static void setContext(Context appContext) {
		context = appContext;
	}

	public static Context getContext() {
		return context;
	}

	// Throws Resources.NotFoundException when there is no raw resource of that name
	public static InputStream openResource(String name) {
		Resources res = context.getResources();
		// getIdentifier returns 0 when no raw resource has that name, which becomes the exception
		// below so that open can fall back.
		int id = res.getIdentifier(name, "raw", context.getPackageName());
		if( id == 0 )
			throw new Resources.NotFoundException(name);
		return res.openRawResource(id);
	}

	public static InputStream openAsset(String path) throws IOException {
		return context.getAssets().open(path);
	}

	// The resource first, then the asset with the extension appended
	public static InputStream open(String name, String extension) throws IOException {
		try {
			return openResource(name);
		} catch( Resources.NotFoundException e ) {
			// For example, open("scene", ".bin") with no raw resource "scene" reads the asset
			// "scene.bin".
			return openAsset(name + extension);
		}
	}
}
