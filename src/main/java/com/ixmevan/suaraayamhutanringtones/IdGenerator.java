package com.ixmevan.suaraayamhutanringtones;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call returns a number not returned before in this process.
 */
public final class IdGenerator
{
	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator()
	{
	}

	public static int next()
	{
		return lastId.incrementAndGet();
	}
}
