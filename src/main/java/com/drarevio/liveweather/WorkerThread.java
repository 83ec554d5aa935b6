/*
 * Runs a WeatherPoller on its own looper thread. The LoopRunner, posted once the looper is ready,
 * calls onStart() and then refresh() and stop() repeatedly until the poller is ready or the runner
 * is cancelled. quit() cancels the loop, then reports completion to WorkerThreadHolder on the main
 * thread.
 */
package com.drarevio.liveweather;

import android.os.Handler;
import android.os.HandlerThread;

import com.drarevio.utils.MainThreadRunner;

public final class WorkerThread extends HandlerThread
{
	final class LoopRunner implements Runnable {
		WeatherPoller task = null;
		volatile boolean cancelled = false;
		
		public LoopRunner(WeatherPoller r) { 
			task = r; 
		}
		
		public void run() {
			task.onStart();
			// cancelled is volatile because stopLoop() sets it from another thread; it is checked
			// only between refresh() calls, so a running step finishes first.
			while ((!task.isReady()) && (!cancelled)) {
				task.refresh();
				task.stop();
			}
		}
	}
	
	WorkerThreadHolder 	manager;
	volatile Handler 	handler;
	LoopRunner 			loopRunner;
	
	public WorkerThread(String name, WorkerThreadHolder manager) {
		super(name);
		this.manager = null;
		this.handler = null;
		this.loopRunner = null;
		this.manager = manager;
	}
	
	public void stopLoop() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		if (loopRunner != null) {
			loopRunner.task.start();
			loopRunner.cancelled = true;
		}
		loopRunner = null;
	}

	@Override
	protected void onLooperPrepared(){

		// Created on this thread's looper; quit() spins until it is set.
		handler = new Handler();
		if (loopRunner != null) {
			handler.post(loopRunner);
		}
	} 	
	
	@Override
	public boolean quit() {
		stopLoop();
		if (isAlive()) {
			while (handler == null) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {} 
			}
			// Queued behind work already on this looper and then forwarded to the main thread, so
			// the holder is notified and the looper quits only after that work ends.
			handler.post(new Runnable(){
				public void run() { 
					MainThreadRunner.getInstance().post(new Runnable(){
						public void run() {
							manager.onThreadFinished(WorkerThread.this);
							WorkerThread.super.quit();
						}
					});
				}
			});
			return true;
		}
		else {
			manager.onThreadFinished(this);
			super.quit();
			return true;
		}
	}
}
