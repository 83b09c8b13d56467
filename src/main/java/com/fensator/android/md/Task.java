package com.fensator.android.md;

import android.os.Handler;

import java.util.TimerTask;

/**
 * This Class manages timing events of the messages received by Bluetooth
 */

class Task extends TimerTask {

	private Handler mHandlerTrame;
	public Task(Handler handle)
	{
		mHandlerTrame = handle;

	}
		/**
		 * Runs on the Timer thread and only posts MESSAGE_ERREUR, so the retry logic runs on the
		 * handler's thread.
		 */
		public void run() {
			
			mHandlerTrame.obtainMessage(ServiceM3.MESSAGE_ERREUR, -1, -1, -1).sendToTarget();  
		}
}
