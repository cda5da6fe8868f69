package com.ixmevan.suaraayamhutanringtones;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part of services, which Android does and Robolectric leaves out: one instance per
 * service of this package, created when its first start or bind is delivered; start intents are
 * delivered to onStartCommand and binds answered with onBind on the main thread; a service is
 * destroyed once it is neither started nor bound. Enabled for every test in robolectric.properties.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ServiceHost extends ShadowContextImpl
{
	private static final Map<String, Record> running = new HashMap<>();
	/** Each test has an application of its own; services never outlive it. */
	private static Application application;

	private static final class Record
	{
		final String className;
		Service service;
		IBinder binder;
		boolean started;
		int lastStartId;
		final List<ServiceConnection> connections = new ArrayList<>();

		Record(String className)
		{
			this.className = className;
		}

		// Android creates the service on the main thread after the call that started or bound it
		// has returned; so here, from the posted delivery.
		Service service()
		{
			if (service == null)
			{
				try
				{
					service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
				}
				catch (ClassNotFoundException e)
				{
					throw new IllegalStateException(e);
				}
			}

			return service;
		}
	}

	private static Map<String, Record> running()
	{
		if (application != RuntimeEnvironment.getApplication())
		{
			application = RuntimeEnvironment.getApplication();
			running.clear();
		}

		return running;
	}

	/** The running instance of a service class of this app, or null. */
	public static <T extends Service> T get(Class<T> serviceClass)
	{
		Record record = running().get(serviceClass.getName());
		return (record == null) ? null : serviceClass.cast(record.service);
	}

	private static boolean isOwn(Intent intent)
	{
		ComponentName component = intent.getComponent();
		return component != null && RuntimeEnvironment.getApplication().getPackageName().equals(component.getPackageName());
	}

	private static Record record(Intent intent)
	{
		String className = intent.getComponent().getClassName();
		Record record = running().get(className);

		if (record == null)
		{
			record = new Record(className);
			running.put(className, record);
		}

		return record;
	}

	private static void post(Runnable runnable)
	{
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	@Implementation
	@Override
	protected ComponentName startService(final Intent intent)
	{
		if (!isOwn(intent))
		{
			return super.startService(intent);
		}

		// Any thread may start a service; it is created and started on the main thread.
		post(() -> {
			Record record = record(intent);
			record.started = true;
			record.service().onStartCommand(intent, 0, ++record.lastStartId);
		});
		return intent.getComponent();
	}

	@Implementation
	@Override
	protected ComponentName startForegroundService(Intent intent)
	{
		return startService(intent);
	}

	@Implementation
	@Override
	protected boolean stopService(Intent intent)
	{
		Record record = running().get(intent.getComponent() == null ? "" : intent.getComponent().getClassName());

		if (record == null)
		{
			return super.stopService(intent);
		}

		record.started = false;
		destroyIfIdle(record);
		return true;
	}

	@Implementation
	@Override
	protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags)
	{
		if (!isOwn(intent))
		{
			return super.bindService(intent, connection, flags);
		}

		record(intent).connections.add(connection);
		post(() -> {
			Record record = record(intent);

			if (!record.connections.contains(connection))
			{
				return;
			}

			if (record.binder == null)
			{
				record.binder = record.service().onBind(intent);
			}

			connection.onServiceConnected(intent.getComponent(), record.binder);
		});
		return true;
	}

	@Implementation
	@Override
	protected void unbindService(ServiceConnection connection)
	{
		for (Record record : new ArrayList<>(running().values()))
		{
			if (record.connections.remove(connection))
			{
				if (record.connections.isEmpty())
				{
					if (record.service != null)
					{
						record.service.onUnbind(new Intent());
					}

					record.binder = null;
					destroyIfIdle(record);
				}

				return;
			}
		}

		super.unbindService(connection);
	}

	private static void destroyIfIdle(Record record)
	{
		if (!record.started && record.connections.isEmpty())
		{
			running.values().remove(record);

			if (record.service != null)
			{
				record.service.onDestroy();
			}
		}
	}
}
