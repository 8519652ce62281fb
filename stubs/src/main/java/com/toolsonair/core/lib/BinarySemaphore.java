// Stand-in for the workflow engine's binary semaphore: written from what the units call.
package com.toolsonair.core.lib;

public class BinarySemaphore {

	private boolean signalled;

	/** Blocks until notifyToWakeup was called; a notify that came before the wait is not lost. */
	public synchronized void waitForNotify() throws InterruptedException {
		while (!signalled)
			wait();
		signalled = false;
	}

	public synchronized void notifyToWakeup() {
		signalled = true;
		notifyAll();
	}
}
