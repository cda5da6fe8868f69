package com.ixmevan.suaraayamhutanringtones;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache index file, keyed by track uri. The saver reads it on its own thread
 * while the service and the screens' sync tasks change it, so every access is synchronized.
 * Beyond maxSize entries the least recently used one is dropped and its file deleted.
 */
public class AudioCacheMap
{
	public interface CacheDeleteListener
	{
		void onDeleted(String key, String path, boolean success);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Folder of the downloaded files, shared by all maps. AudioCacheService sets it in onCreate.
	 */
	static volatile String directory = "";

	CacheStatusListener statusListener;
	CacheDeleteListener deleteListener;
	private final Map<String, CacheItem> items;

	public AudioCacheMap(final int maxSize, CacheDeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				if (size() <= maxSize)
					return false;
				String path = getPath(eldest.getValue());
				if (path.length() > 0 && new File(path).exists())
				{
					boolean success = new File(path).delete();
					CacheDeleteListener listener = AudioCacheMap.this.deleteListener;
					if (listener != null)
						listener.onDeleted(eldest.getKey(), path, success);
				}
				return true;
			}
		};
	}

	private CacheItem entry(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void changed(String key, CacheItem item)
	{
		if (statusListener != null)
			statusListener.onStatusChanged(key, item.state);
	}

	private static String getPath(CacheItem item)
	{
		return item.fileName.length() > 0 ? new File(directory, item.fileName).getPath() : "";
	}

	// Entries of other replace entries of the same key here.
	public void merge(AudioCacheMap other)
	{
		Map<String, CacheItem> copies = new LinkedHashMap<>();
		synchronized (other)
		{
			for (Map.Entry<String, CacheItem> e : other.items.entrySet())
				copies.put(e.getKey(), e.getValue().copy());
		}
		synchronized (this)
		{
			items.putAll(copies);
		}
	}

	// Every setter creates the entry when absent and reports a change to statusListener.
	public synchronized void setState(String key, CacheItem.CacheState state)
	{
		setSize(key, entry(key).size, state);
	}

	public synchronized void setSize(String key, int size)
	{
		setSize(key, size, entry(key).state);
	}

	public synchronized void setSize(String key, int size, CacheItem.CacheState state)
	{
		CacheItem item = entry(key);
		if (item.size != size || item.state != state)
		{
			item.size = size;
			item.state = state;
			changed(key, item);
		}
	}

	public synchronized void setCached(String key, boolean cached)
	{
		CacheItem item = entry(key);
		if (item.cached != cached)
		{
			item.cached = cached;
			changed(key, item);
		}
	}

	public synchronized boolean isCached(String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	public synchronized boolean contains(String key)
	{
		return items.containsKey(key);
	}

	// "" when the key has no file.
	public synchronized String getPath(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? getPath(item) : "";
	}

	public String getDirectory()
	{
		return directory;
	}

	/**
	 * A file name of its own for the key (hash of the uri and its last segment) in the directory.
	 */
	public String createPath(String key)
	{
		String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[?#].*", "").replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(directory, Integer.toHexString(key.hashCode()) + "_" + name).getPath();
	}

	// Only the name is kept; the file is looked for in the directory.
	public synchronized void setPath(String key, String path)
	{
		entry(key).fileName = new File(path).getName();
	}

	public synchronized CacheItem.CacheState getState(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	// A copy, so readers on other threads see one consistent entry.
	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item.copy() : CacheItem.empty();
	}

	public synchronized String getName(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item.fileName : "";
	}

	/**
	 * Index file format: entry count, then per entry key, fileName, state name, cached, size.
	 */
	synchronized void write(OutputStream stream) throws IOException
	{
		DataOutputStream out = new DataOutputStream(stream);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet())
		{
			CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			out.writeUTF(item.fileName);
			out.writeUTF(item.state.name());
			out.writeBoolean(item.cached);
			out.writeInt(item.size);
		}
		out.flush();
	}

	synchronized void read(InputStream stream) throws IOException
	{
		DataInputStream in = new DataInputStream(stream);
		for (int n = in.readInt(); n > 0; --n)
		{
			CacheItem item = new CacheItem();
			String key = in.readUTF();
			item.fileName = in.readUTF();
			try
			{
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
			}
			catch (IllegalArgumentException e)
			{
				throw new IOException(e);
			}
			item.cached = in.readBoolean();
			item.size = in.readInt();
			items.put(key, item);
		}
	}
}
