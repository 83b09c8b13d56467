/*
 * Gives the steps in ServiceM3 a one-shot 500 ms timeout that posts MESSAGE_ERREUR to their
 * handler.
 */
package com.fensator.android.md;

import android.os.Handler;

import java.util.Timer;

class TimerMessage {

	private static final int TPSATTENTEACQ =500;

	private Timer mtimer =new Timer();

	private Task mTask;

	private Handler mHandlerTrame;

	public TimerMessage( Handler handle){
		this.mHandlerTrame = handle;
		mTask = new Task(mHandlerTrame);
	}

	public void start(){
		mtimer.schedule(mTask,TPSATTENTEACQ);
	}

	public void stop(){
	
		mTask.cancel();
		mtimer.purge();
		// A cancelled or already-run TimerTask cannot be scheduled again, so each start needs a
		// stop first.
		mTask = new Task(mHandlerTrame);
	}


}
