package com.mivorio.dev94720.app323790;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a fixed interval between start and stop.
 */
public class RepeatingTimer
{
	private static final long INTERVAL_MS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			task.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public RepeatingTimer(Runnable task)
	{
		this.task = task;
	}

	public void start()
	{
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MS);
	}

	public void stop()
	{
		handler.removeCallbacks(tick);
	}
}
