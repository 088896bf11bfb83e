/*
 * Turns successive Clock readings into seconds per frame; call tick once per frame, before reading
 * deltaTime.
 */
package valrarix._engine30;

// Time between frames
public class FrameTimer {
	// Seconds between the last two ticks; 0 on the first tick and on the first after reset
	public float deltaTime;

	private final Clock clock = new Clock();
	private long lastTick = -1;

	public void tick() {
		long now = clock.nanoTime();
		// -1 marks that there is no previous tick; for ticks 16,666,667 ns apart, deltaTime is
		// about 0.0167.
		deltaTime = lastTick < 0 ? 0.0f : (now - lastTick) / 1e9f;
		lastTick = now;
	}

	// The next tick starts afresh, so a pause does not show as one long frame
	public void reset() {
		lastTick = -1;
	}
}
