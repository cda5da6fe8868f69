package com.ixmevan.suaraayamhutanringtones;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread now and then every 500 ms until stop(). start() while
 * running changes nothing.
 */
public class BlinkTimer
{
	private static final long INTERVAL_MS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable runnable;
	private boolean running;

	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			runnable.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkTimer(Runnable runnable)
	{
		this.runnable = runnable;
	}

	public void start()
	{
		if (!running)
		{
			running = true;
			handler.post(tick);
		}
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(tick);
	}
}
