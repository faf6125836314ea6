package prinotro;

import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * Windows-only sleep control; the kernel32 library loads on first use of Kernel32.
 */
public class ScreenAwake {

	// Constants for Windows API
	private static final int ES_CONTINUOUS = 0x80000000;
	private static final int ES_SYSTEM_REQUIRED = 0x00000001;
	private static final int ES_DISPLAY_REQUIRED = 0x00000002;

	/**
	 * JNA interface to access the Windows API function SetThreadExecutionState
	 */
	public interface Kernel32 extends Library {
		Kernel32 INSTANCE = Native.load("kernel32", Kernel32.class);

		/**
		 * Sets the thread execution state that controls system and display sleep.
		 *
		 * @param esFlags Flags that control the sleep behavior
		 * @return The previous thread execution state
		 */
		int SetThreadExecutionState(int esFlags);
	}

	/**
	 * Prevent the system and display from sleeping
	 */
	public static void preventSleep() {
		// ES_CONTINUOUS keeps these flags in force until the next call; without it they would
		// reset the idle timer only once.
		Kernel32.INSTANCE.SetThreadExecutionState(ES_CONTINUOUS | ES_SYSTEM_REQUIRED | ES_DISPLAY_REQUIRED);
	}

	/**
	 * Allow the system to sleep again
	 */
	public static void allowSleep() {
		// ES_CONTINUOUS alone clears the required flags set earlier.
		Kernel32.INSTANCE.SetThreadExecutionState(ES_CONTINUOUS);
	}
}
