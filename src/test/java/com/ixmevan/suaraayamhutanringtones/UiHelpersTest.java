package com.ixmevan.suaraayamhutanringtones;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UiHelpersTest
{
	@Test
	public void blinkTimerStartedTwiceTicksOnceAndStops()
	{
		final int[] ticks = { 0 };
		BlinkTimer timer = new BlinkTimer(new Runnable()
		{
			@Override
			public void run()
			{
				ticks[0]++;
			}
		});
		ShadowLooper looper = org.robolectric.Shadows.shadowOf(Looper.getMainLooper());

		timer.start();
		timer.start();
		looper.idle();
		assertEquals(1, ticks[0]);

		looper.idleFor(Duration.ofMillis(1000));
		assertEquals(3, ticks[0]);

		timer.stop();
		looper.idleFor(Duration.ofMillis(2000));
		assertEquals(3, ticks[0]);
	}

	@Test
	public void timeFormatShowsMinutesAndPaddedSeconds()
	{
		assertEquals("0:00", TimeFormat.format(-1));
		assertEquals("1:05", TimeFormat.format(65999));
		assertEquals("75:00", TimeFormat.format(4500000));
	}
}
