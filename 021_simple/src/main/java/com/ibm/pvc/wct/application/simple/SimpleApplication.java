package com.ibm.pvc.wct.application.simple;

import org.eclipse.core.runtime.IPlatformRunnable;

/**
 * This class is the Simple application.
 */
public class SimpleApplication implements IPlatformRunnable {

	/**
	 * Blocks the launcher forever, so the platform stays up; nothing after this is ever returned.
	 */
	public Object run(Object args) {
		// Never returns: sleeps indefinitely and ignores interrupts
		while (true) {
			try {
				// Interrupts are swallowed and the loop resumes.
				Thread.sleep(10000000);
			} catch (InterruptedException e) {
			}
		}
	}
}
