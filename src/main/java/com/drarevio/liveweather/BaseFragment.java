/*
 * Gives each fragment a worker thread while it is resumed. onResume registers a new WorkerThread
 * with the shared WorkerThreadHolder. It starts the thread at once, or queues it behind a thread
 * that is still alive. runOnLooper replaces whatever task the thread loops on. onPause quits the
 * thread, so tasks can only be run between resume and pause.
 */
package com.drarevio.liveweather;

import android.app.Fragment;

public class BaseFragment extends Fragment
{
    WorkerThread looper = null;

    /**
     * Returns false and leaves the task untouched when no thread is held. Otherwise it stops the
     * old loop, wraps the task in a fresh LoopRunner, and returns true even if the handler is not
     * there yet to post it.
     */
    public final boolean runOnLooper(WeatherPoller task, WeatherPoller.Listener listener)
    {
        if (this.looper == null) {
            return false;
        } else {
            task.setListener(listener);
            this.looper.stopLoop();
            this.looper.loopRunner = this.looper.new LoopRunner(task);
            if (this.looper.handler != null)
                this.looper.handler.post(this.looper.loopRunner);

            return true;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        looper.quit();
        looper = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        WorkerThreadHolder holder = WorkerThreadHolder.getInstance();

        String tag = getTag();
        WorkerThread looper = new WorkerThread(tag, holder);

        // a still running thread gets the new one queued, otherwise the new one starts now
        if (holder.current != null && holder.current.isAlive()) {
            // A second resume before the old thread dies overwrites any thread already pending.
            holder.pending = looper;
        } else {
            holder.pending = null;
            holder.current = looper;
            holder.current.start();
        }

        this.looper = looper;
    }
}
