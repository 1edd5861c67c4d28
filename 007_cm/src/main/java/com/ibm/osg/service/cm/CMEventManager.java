/*
 * Runs one daemon thread that takes CMEvents from a static queue in the order they were added and
 * calls updated or deleted on the target service; addEvent and stopIt share the queue's lock with
 * that thread.
 */
package com.ibm.osg.service.cm;

import java.util.Vector;

/**
 * The worker thread that delivers the queued CMEvents one after the other, in the order they were
 * added.
 */
class CMEventManager extends Thread {
	private static final Vector queue = new Vector();

	private volatile boolean running = true;

	CMEventManager() {
		super("CM Event Manager"); //$NON-NLS-1$
		setDaemon(true);
	}

	static void addEvent(CMEvent event) {
		synchronized (queue) {
			queue.addElement(event);
			queue.notifyAll();
		}
	}

	public void run() {
		while (true) {
			CMEvent event;
			synchronized (queue) {
				while (running && queue.isEmpty()) {
					try {
						queue.wait();
					} catch (InterruptedException e) {
						logError(Text.CM_INTERRUPTED_EXCEPTION_IN_UPDATEEVENTMANAGER, e);
					}
				}
				if (!running) {
					return;
				}
				// The event is removed under the lock but delivered outside it, so a slow callback
				// does not block addEvent.
				event = (CMEvent) queue.remove(0);
			}
			deliver(event);
		}
	}

	private void deliver(CMEvent event) {
		try {
			if (event.type == 0) {
				if (event.msf != null) {
					event.msf.updated(event.pid, event.props);
				} else {
					event.ms.updated(event.props);
				}
			} else {
				if (event.msf != null) {
					event.msf.deleted(event.pid);
				} else {
					// A ManagedService learns of a delete as updated(null).
					event.ms.updated(null);
				}
			}
		} catch (Throwable t) {
			// Any failure of a callback is logged, so the thread keeps delivering the events after
			// it.
			logError(Text.CM_ERROR_WHILE_CALLING_BACK_MSF, t);
		}
	}

	/**
	 * Stops the worker; events not yet delivered are dropped.
	 */
	void stopIt() {
		synchronized (queue) {
			running = false;
			queue.removeAllElements();
			queue.notifyAll();
		}
	}

	private static void logError(String message, Throwable t) {
		CMLog log = CMActivator.log;
		if (log != null) {
			log.logError(message, t);
		}
	}
}
