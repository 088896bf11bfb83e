/*
 * Holds what every scene shares: its Graphics, the surface size from onSurfaceChanged, and whether
 * it runs in the daydream. Subclasses draw through graphics, and isLandscape and getAspect mean
 * something only after the first onSurfaceChanged.
 */
package valrarix._engine30;

import android.content.Context;

/**
 * A scene drawn on a GL surface. RendererView calls it on the GL thread: onSurfaceCreated,
 * onSurfaceChanged, then onDrawFrame up to getFrameRate() times a second.
 */
public abstract class BaseRenderer {
	public Graphics graphics;

	private int width;
	private int height;
	private boolean alternateMode;

	// The context is the subclass's to keep; data comes through AssetLoader
	public BaseRenderer(Context context) {
		// graphics exists from construction, but its viewport is set only in onSurfaceChanged.
		graphics = new Graphics();
	}

	public abstract void onSurfaceCreated();

	public void onSurfaceChanged(int width, int height) {
		this.width = width;
		this.height = height;
		// Also sets the GL viewport, so this must run on the GL thread.
		graphics.setScreenSize(width, height);
	}

	public abstract void onDrawFrame();

	// The home screen's scroll offsets, 0..1
	public abstract void onOffsetsChanged(float x, float y);

	public abstract float getFrameRate();

	// When the scene becomes visible again
	public abstract void onResume();

	// Wider than high
	public boolean isLandscape() {
		// A square surface counts as portrait.
		return width > height;
	}

	// Width over height
	public float getAspect() {
		// Before the first onSurfaceChanged, width and height are both 0, giving 0/0 = NaN; a
		// 1080x1920 surface gives 0.5625.
		return (float) width / height;
	}

	// True in the daydream, false in the wallpaper
	public boolean isAlternateMode() {
		return alternateMode;
	}

	void setAlternateMode(boolean alternateMode) {
		this.alternateMode = alternateMode;
	}
}
