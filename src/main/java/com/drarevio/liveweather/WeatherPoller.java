/*
 * Base for pollers whose subclasses supply refresh and isReady. It keeps a running flag that start
 * and stop toggle, a single listener, and a Handler that posts runnables to the main looper.
 */
package com.drarevio.liveweather;

import android.os.Handler;

import com.drarevio.utils.ui.AppContextHolder;

public abstract class WeatherPoller
{
	/**
	 * The Handler is created with each instance, so AppContextHolder.context must be set before
	 * any poller is constructed.
	 */
	private Handler mainHandler = new Handler(AppContextHolder.context.getMainLooper());
	protected boolean running = false;
	protected Listener listener = null;
	
	public void onStart() {}
	public abstract void refresh();
	
	public interface Listener {}
	
	public final void setListener(Listener l)
	{
		listener = l;
	}
	
	public final void postToMain(Runnable r)
	{
		mainHandler.post(r);
	}
	
	public abstract boolean isReady();
	
	public final boolean isRunning()
	{
		return running;
	}
	
	public final void start()
	{
		running = true;
	}
	
	public final void stop()
	{
		running = false;
	}
}
