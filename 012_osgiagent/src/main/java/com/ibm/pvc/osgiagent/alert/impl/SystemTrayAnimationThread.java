/*
 * Flashes a tray item between two images by posting each image change to the display thread. The
 * loop stops when end() is called, when the thread is interrupted during a sleep, or when the tray
 * item is disposed. Each queued runnable checks the stop flag again, so no image is set once
 * stopping has begun.
 */
package com.ibm.pvc.osgiagent.alert.impl;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TrayItem;

/**
 * This class toggles between images in the system tray about one second apart.
 * If this thread is interrupted it will end.
 */
public class SystemTrayAnimationThread extends Thread {
	private TrayItem statusBar;
	private Image imageA;
	private Image imageB;
	/**
	 * Written from the display thread and read by this thread's loop.
	 */
	private boolean stopThisThread = false;

	public SystemTrayAnimationThread(TrayItem trayItem, Image imageA,
			Image imageB) {
		this.statusBar = trayItem;
		this.imageA = imageA;
		this.imageB = imageB;
		statusBar.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent arg0) {
				end();
			}
		});
	}

	public synchronized void end() {
		stopThisThread = true;
	}

	public void run() {
		while (!stopThisThread) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					if (!stopThisThread)
						statusBar.setImage(imageA);
				}
			});
			try {
				// Image A shows for 1000 ms and image B for 900 ms, so one full cycle takes about
				// 1.9 seconds.
				Thread.sleep(1000);
			}
			catch (InterruptedException e) {
				end();
				break;
			}

			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					if (!stopThisThread)
						statusBar.setImage(imageB);
				}
			});
			try {
				Thread.sleep(900);
			}
			catch (InterruptedException e) {
				end();
				break;
			}
		}

	}
}
