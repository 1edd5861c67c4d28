/*
 * Triggers transmission on an MQe queue manager from its own thread every five seconds until stop
 * is called. The constructor starts the thread at once, so no separate start call is needed.
 */
package com.ibm.pvc.samples.orderentry.service.impl;

import com.ibm.mqe.MQeQueueManager;

import java.util.Date;

public class QueueManagerMonitor implements Runnable
{

	private MQeQueueManager qManager;
	private Thread monitorThread;
	private long sleepinterval = 5000L;

	public QueueManagerMonitor(MQeQueueManager qManager)
	{
		this.qManager = qManager;

		log( "QueueManagerMonitor: Starting monitor" );
		monitorThread = new Thread(this,"QueueManagerMonitor" );
		monitorThread.start();
	}

	public void run()
	{
		Thread current = Thread.currentThread();

		// Ends once stop clears monitorThread, though only after the sleep and trigger already
		// under way finish.
		while (monitorThread == current)
		{

			try
			{

				//throttle this loop
				Thread.sleep(sleepinterval);

				// run trigger on the Queue Manager
				qManager.triggerTransmission();

			}
			catch (InterruptedException interruptExc)
			{
				// An interrupt does not end the loop; only stop does.
				interruptExc.printStackTrace();
			}
			catch (Exception e)
			{
				log( "QueueManagerMonitor: Local Queue Manager trigger exception " );
				System.out.println(
					"MQeException: " + e.getMessage()
					);
			}

		}
	}

	public void stop()
	{
		monitorThread = null;
	}

	/**
	 * Log a timestamped message to standard output.
	 * 
	 * @param message message to log.
	 */
	protected void log(String message)
	{
		System.out.println(new Date().toString() + ": " + message);
	}

}
