/*
 * Reads the time since boot in nanoseconds; it keeps counting through deep sleep.
 */
package valrarix._engine30;

import android.os.SystemClock;

// Monotonic time since boot, the time base of FrameTimer
public class Clock {
	public long nanoTime() {
		return SystemClock.elapsedRealtimeNanos();
	}
}
