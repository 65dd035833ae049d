package unnamed;

/**
 * Thread helpers of the banner controller.
 */
public class ThreadUtils {

	/**
	 * Asks a running thread to end; a thread waiting or sleeping is woken by the interrupt.
	 */
	public static void stopThread(Thread thread) {
		if (thread != null && thread.isAlive())
			thread.interrupt();
	}
}
