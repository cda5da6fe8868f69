package com.ixmevan.suaraayamhutanringtones;

import android.app.Application;
import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Constructor;

/**
 * The host's part: Android gives every process its own LocalBroadcastManager, while Robolectric
 * runs all tests in one process; here each test's application gets its own, so receivers left
 * registered by an earlier test's screens hear nothing. Enabled in robolectric.properties.
 */
@Implements(LocalBroadcastManager.class)
public class LocalBroadcastHost
{
	private static Application application;
	private static LocalBroadcastManager instance;

	@Implementation
	protected static synchronized LocalBroadcastManager getInstance(Context context) throws ReflectiveOperationException
	{
		if (application != RuntimeEnvironment.getApplication())
		{
			application = RuntimeEnvironment.getApplication();
			Constructor<LocalBroadcastManager> constructor = LocalBroadcastManager.class.getDeclaredConstructor(Context.class);
			constructor.setAccessible(true);
			instance = constructor.newInstance(application);
		}

		return instance;
	}
}
