/*
 * Connects GLSurfaceView to a BaseRenderer. The view is its own GLSurfaceView.Renderer, so the GL
 * thread's surface and frame callbacks go straight on to the renderer. Before each frame,
 * onDrawFrame sleeps so that frames start no closer together than one frame period.
 */
package valrarix._engine30;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// A GLES 2.0 surface that drives a BaseRenderer from its GL thread
public class RendererView extends GLSurfaceView implements GLSurfaceView.Renderer {
	public final BaseRenderer renderer;
	// uptimeMillis of the last frame, 0 before the first
	private long lastFrame;

	public RendererView(Context context, BaseRenderer renderer) {
		super(context);
		this.renderer = renderer;
		// This must come before setRenderer, which starts the GL thread; GLSurfaceView rejects it
		// after that.
		setEGLContextClientVersion(2);
		setRenderer(this);
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		renderer.onSurfaceCreated();
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		renderer.onSurfaceChanged(width, height);
	}

	// Waits out the rest of the frame's time, to keep to the renderer's frame rate
	@Override
	public void onDrawFrame(GL10 unused) {
		// At a frame rate of 30 the period is 33 ms, so a frame that comes 10 ms after the last
		// one sleeps 23 ms. Drawing time counts inside the period because lastFrame is taken
		// before the draw.
		long wait = lastFrame + (long) (1000 / renderer.getFrameRate()) - SystemClock.uptimeMillis();
		if( lastFrame != 0 && wait > 0 )
			SystemClock.sleep(wait);
		lastFrame = SystemClock.uptimeMillis();
		renderer.onDrawFrame();
	}

	// Ends the GL thread, when the view is dropped without leaving a window
	public void release() {
		onDetachedFromWindow();
	}
}
