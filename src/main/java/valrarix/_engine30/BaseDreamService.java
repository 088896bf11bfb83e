/*
 * Hosts the renderer as a screensaver. When attached, it sets the context, builds the renderer in
 * alternate mode and shows it in a RendererView; it then resumes and pauses that view as dreaming
 * starts and stops.
 */
package valrarix._engine30;

import android.service.dreams.DreamService;

// A daydream that shows the renderer full screen, in alternate mode
public abstract class BaseDreamService extends DreamService {
	public RendererView view;

	protected abstract BaseRenderer createRenderer();

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		setInteractive(false);
		setFullscreen(true);

		// Set before createRenderer, because the renderer loads its data through AssetLoader.
		AssetLoader.setContext(getApplicationContext());
		BaseRenderer renderer = createRenderer();
		renderer.setAlternateMode(true);
		view = new RendererView(this, renderer);
		setContentView(view);
	}

	@Override
	public void onDreamingStarted() {
		super.onDreamingStarted();
		view.onResume();
		// The renderer is resumed after the view, so the scene also learns that it is visible
		// again.
		view.renderer.onResume();
	}

	@Override
	public void onDreamingStopped() {
		view.onPause();
		super.onDreamingStopped();
	}
}
