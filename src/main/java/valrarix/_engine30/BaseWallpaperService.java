/*
 * Gives each wallpaper engine a RendererView whose holder is the engine's surface, so the
 * renderer's GL drawing lands on the wallpaper. Visibility changes resume or pause the view,
 * home-screen scrolling goes to the renderer, and destroying the engine releases the view.
 */
package valrarix._engine30;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

// A live wallpaper whose engine draws the renderer on the wallpaper's own surface
public abstract class BaseWallpaperService extends WallpaperService {

	protected abstract BaseRenderer createRenderer();

	@Override
	public Engine onCreateEngine() {
		return new RendererEngine();
	}

	public class RendererEngine extends Engine {
		public RendererView view;

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// Set before createRenderer, because the renderer loads its data through AssetLoader.
			AssetLoader.setContext(getApplicationContext());
			// The view draws on the engine's surface, not on one of its own
			view = new RendererView(BaseWallpaperService.this, createRenderer()) {
				@Override
				public SurfaceHolder getHolder() {
					return getSurfaceHolder();
				}
			};
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			// The renderer's own onResume follows the view's, the same order as in the daydream.
			if( visible ) {
				view.onResume();
				view.renderer.onResume();
			} else
				view.onPause();
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			// Only the 0..1 offsets are passed on; the step and pixel offsets are dropped.
			view.renderer.onOffsetsChanged(xOffset, yOffset);
		}

		@Override
		public void onDestroy() {
			view.release();
			super.onDestroy();
		}
	}
}
