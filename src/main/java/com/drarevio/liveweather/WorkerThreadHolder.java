/*
 * Tracks one current worker thread and one waiting to replace it. When the current thread reports
 * it has finished, the waiting one is promoted and started; a waiting thread that finishes is
 * dropped.
 */
package com.drarevio.liveweather;

public final class WorkerThreadHolder {
	private static WorkerThreadHolder instance = null;
	WorkerThread current = null;
	WorkerThread pending = null;
	
	private WorkerThreadHolder() {}
	
	public static WorkerThreadHolder getInstance() {
		if (instance == null) {
			instance = new WorkerThreadHolder();
		}
		return instance;
	}
	
	public void onThreadFinished(WorkerThread thread) {
		if (thread == current) {
			current = pending;
			pending = null;
			if (current != null) {
				current.start();
			}
		}
		else if (thread == pending) {
			pending = null;
		}
	}
	
}
