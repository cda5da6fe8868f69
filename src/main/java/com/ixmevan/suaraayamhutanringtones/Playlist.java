/*
 * Holds an ordered list of AudioItem tracks with a current index (-1 for none), play-mode settings
 * and copied metadata, and moves that index with shuffle, previous and next. PlaylistBuilder
 * collects tracks from parallel string arrays into its own list, then copies that list and its
 * fields into a fresh Playlist in build(). PlaylistLoader turns a Playlist into one JSON object
 * with its tracks, current index and a savedAt time, writes it to an app-private file, and reads
 * it back. open must run before parse, because parse reads the JSON object that open stored.
 * Loader state goes through READING or WRITING to DONE or FAILED, and setState never leaves
 * CANCELLED.
 */
package com.ixmevan.suaraayamhutanringtones;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the current index and the play modes. Built by PlaylistBuilder,
 * stored and read back by PlaylistLoader.
 */
public class Playlist
{
	public enum ShuffleMode
	{
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode
	{
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ExpandMode
	{
		AUTOMATIC
	}

	public enum AdvanceReason
	{
		MANUAL
	}

	// "Audio4820xx/playlist_N"
	public String id;
	public String name;
	// asset sub-folder of the tracks
	public String folder;
	public String ownerClassName;
	public ExpandMode expandMode;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	// metadata the managers copy from the base playlist to the expander
	public String description;
	public String category;
	public String author;
	public String artwork;
	public String language;
	public String options;
	public String sourceType;
	public String sourceUrl;
	public String[] files;
	public String[] descriptions;
	public String[] titles;
	public String[] trackTypes;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;

	/**
	 * True when the arrays hold an entry that is not an asset, so the list goes through the
	 * playlist manager.
	 */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes)
	{
		Resources r = context.getResources();
		String[] types = r.getStringArray(typesArrayRes);
		String[] files = r.getStringArray(filesArrayRes);

		// The type at the same index is read for each file entry, so the types array must be at
		// least as long as the files array; an empty files array gives false.
		for (int i = 0; i < files.length; ++i)
		{
			// The first non-ASSET entry decides: with three entries where only the second is not
			// ASSET, the loop returns true at index 1 and never reads the third.
			if (TrackType.fromToken(types[i]) != TrackType.ASSET)
			{
				return true;
			}
		}
		return false;
	}

	public static void checkIntegrity()
	{
		// nothing to check: playlists hold no shared state
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		// The valid range is 0 to size-1, so on an empty playlist no index is valid, and neither
		// is -1.
		return index >= 0 && index < items.size();
	}

	// null for an invalid index
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	// the item's cache key
	public String getUri(int index)
	{
		// Null both for a bad index and for a track whose uri is null, which parse can produce for
		// a stored track without one.
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	// -1 = no current track
	public void setCurrentIndex(int index)
	{
		// No range check: any value is stored, and getCurrentItem and isCurrentIndex treat an
		// out-of-range value like -1.
		currentIndex = index;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index)
	{
		// The range check is needed as well, so a stale index past the end never marks a row
		// current, even when it equals currentIndex.
		return index == currentIndex && isValidIndex(index);
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); ++i)
		{
			// Compares with AudioItem.isSameAs rather than equals, and returns the first match.
			if (items.get(i).isSameAs(item))
			{
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); ++i)
		{
			// A null uri matches nothing, not even a track whose uri is null, so the answer is -1.
			if (uri != null && uri.equals(items.get(i).uri))
			{
				return i;
			}
		}
		return -1;
	}

	// same logical playlist
	public boolean isSamePlaylist(Playlist other)
	{
		// With a null id this is false even for the same instance; matches covers that case
		// separately.
		return other != null && id != null && id.equals(other.id);
	}

	// same instance, or same id with the same tracks in the same order
	public boolean matches(Object other)
	{
		// Both the id and the track order must agree, so a shuffled copy with the same id does not
		// match.
		return other == this || (other instanceof Playlist && isSamePlaylist((Playlist)other) && hasSameOrder((Playlist)other));
	}

	public boolean hasSameOrder(Playlist other)
	{
		// Sizes are compared first, so other.getItem(i) below never goes past its end and never
		// returns null.
		if (other == null || other.size() != size())
		{
			return false;
		}
		for (int i = 0; i < items.size(); ++i)
		{
			if (!items.get(i).isSameAs(other.getItem(i)))
			{
				return false;
			}
		}
		return true;
	}

	// new play order; the current track stays current
	public void shuffle()
	{
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		// The current item is found again with List.indexOf, which compares with AudioItem.equals;
		// when no track is current, currentIndex is left as it was.
		if (current != null)
		{
			currentIndex = items.indexOf(current);
		}
	}

	// back one track, from the first to the last
	public void previous()
	{
		if (!items.isEmpty())
		{
			// Wraps around: with 4 tracks, 0 becomes 3 and 2 becomes 1, and -1 (no current track)
			// also becomes 3.
			currentIndex = (currentIndex <= 0) ? items.size() - 1 : currentIndex - 1;
		}
	}

	// on one track, from the last to the first
	public void next(AdvanceReason reason)
	{
		if (!items.isEmpty())
		{
			// Wraps around: with 4 tracks, 3 becomes 0, and -1 (no current track) becomes 0, so
			// stepping forward from nothing starts at the first track.
			currentIndex = (currentIndex + 1 >= items.size()) ? 0 : currentIndex + 1;
		}
	}

	/**
	 * Builds a playlist: activities fill it from the resource arrays by ids, the playlist managers
	 * from the arrays themselves on their worker thread, where cancel() may stop it.
	 */
	public static class PlaylistBuilder
	{
		public String id;
		public String name;
		// defaults to the id
		public String folder;
		public String ownerClassName;
		public ExpandMode expandMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		public String description;
		public String category;
		public String author;
		public String artwork;
		public String language;
		public String options;
		public String sourceType;
		public String sourceUrl;
		public String[] files;
		public String[] descriptions;
		public String[] titles;
		public String[] trackTypes;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		// set from the main thread while withTracks runs on the worker
		private volatile boolean cancelled;
		private volatile boolean started;
		/**
		 * True only while a withTracks loop is inside its try block; the finally clears it even
		 * when reading an array throws.
		 */
		private volatile boolean running;

		/**
		 * Leaves id and name null, so build also gives a null folder unless folder is assigned.
		 */
		public PlaylistBuilder(Context context)
		{
		}

		public PlaylistBuilder(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		public PlaylistBuilder withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
		{
			Resources r = context.getResources();
			// All four arrays are read from resources first, then passed to the array overload.
			return withTracks(r.getStringArray(filesRes), r.getStringArray(titlesRes), r.getStringArray(descriptionsRes), r.getStringArray(typesRes));
		}

		// one track per entry of the parallel arrays
		public PlaylistBuilder withTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			started = true;
			running = true;
			try
			{
				// cancelled is checked before each entry, so a cancel from another thread stops
				// the loop after the current entry and keeps the tracks added so far. titles,
				// descriptions and types are indexed by the files position. Repeated calls append
				// tracks rather than replace them.
				for (int i = 0; i < files.length && !cancelled; ++i)
				{
					items.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.fromToken(types[i])));
				}
			}
			finally
			{
				running = false;
			}
			// Returns the builder so calls can be chained into build().
			return this;
		}

		public Playlist build()
		{
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			// The folder falls back to the id: id "Audio4820xx/playlist_3" with no folder set
			// gives folder "Audio4820xx/playlist_3".
			playlist.folder = (folder != null) ? folder : id;
			playlist.ownerClassName = ownerClassName;
			playlist.expandMode = expandMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.description = description;
			playlist.category = category;
			playlist.author = author;
			playlist.artwork = artwork;
			playlist.language = language;
			playlist.options = options;
			playlist.sourceType = sourceType;
			playlist.sourceUrl = sourceUrl;
			// The string arrays are assigned, not copied, so the builder and the playlist refer to
			// the same arrays.
			playlist.files = files;
			playlist.descriptions = descriptions;
			playlist.titles = titles;
			playlist.trackTypes = trackTypes;
			// The list is copied, so later withTracks calls do not change a built playlist, though
			// both lists hold the same AudioItem objects; a cancelled builder still builds with
			// the tracks it gathered.
			playlist.items.addAll(items);
			started = false;
			return playlist;
		}

		public void cancel()
		{
			// Only sets the flag; withTracks reads it between entries.
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		// given tracks, not yet built
		public boolean isStarted()
		{
			return started;
		}

		// reading tracks
		public boolean isRunning()
		{
			return running;
		}
	}

	/**
	 * Saves a playlist as JSON in an app-private file, with the time it was saved, and reads it
	 * back. state may be set to CANCELLED from another thread; open and save check it.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState
		{
			IDLE,
			READING,
			WRITING,
			DONE,
			FAILED,
			CANCELLED
		}

		public volatile LoaderState state = LoaderState.IDLE;
		// save time in ms
		public long lastModified;

		/**
		 * Set only by the one-argument constructor; it is the playlist that save writes.
		 */
		private Playlist playlist;
		/**
		 * What open last read, and what parse turns into a Playlist.
		 */
		private JSONObject json;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isReading()
		{
			return state == LoaderState.READING;
		}

		public boolean isWriting()
		{
			return state == LoaderState.WRITING;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoaderState.FAILED;
		}

		// a cancel that came in meanwhile is kept
		private void setState(LoaderState newState)
		{
			if (state != LoaderState.CANCELLED)
			{
				state = newState;
			}
		}

		// reads the file and its save time; FileNotFoundException when there is none
		public void open(Context context, String filename) throws IOException
		{
			setState(LoaderState.READING);
			try
			{
				InputStream in = context.openFileInput(filename);
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				try
				{
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1)
					{
						// Returns with state left CANCELLED, and json and lastModified keep their
						// earlier values.
						if (isCancelled())
						{
							return;
						}
						text.write(buffer, 0, count);
					}
				}
				finally
				{
					// Closing is in finally, so the stream is also closed on the cancel return.
					in.close();
				}
				// The whole file is buffered before decoding, so a UTF-8 character split across
				// two 8192-byte reads still decodes correctly.
				json = new JSONObject(text.toString("UTF-8"));
				// A file without savedAt throws JSONException here and ends as FAILED.
				lastModified = json.getLong("savedAt");
				setState(LoaderState.DONE);
			}
			catch (JSONException e)
			{
				setState(LoaderState.FAILED);
				throw new IOException(e);
			}
			catch (IOException e)
			{
				// Also catches the FileNotFoundException for a missing file, so state is FAILED
				// before the exception propagates.
				setState(LoaderState.FAILED);
				throw e;
			}
		}

		// the playlist read by open
		public Playlist parse(Context context) throws IOException
		{
			try
			{
				Playlist result = new Playlist();
				// optString with a null fallback returns null for any key that save left out
				// because its value was null.
				result.id = json.optString("id", null);
				result.name = json.optString("name", null);
				result.folder = json.optString("folder", null);
				result.ownerClassName = json.optString("ownerClassName", null);
				// Each enum is read only when its key is present, so a missing one keeps the
				// Playlist default (SEQUENTIAL, OFF, Stopped, or a null expandMode). An unknown
				// name throws IllegalArgumentException, which the catch below turns into an
				// IOException.
				if (json.has("expandMode"))
				{
					result.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
				}
				if (json.has("shuffleMode"))
				{
					result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				}
				if (json.has("repeatMode"))
				{
					result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				}
				if (json.has("playerState"))
				{
					result.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
				}
				result.description = json.optString("description", null);
				result.category = json.optString("category", null);
				result.author = json.optString("author", null);
				result.artwork = json.optString("artwork", null);
				result.language = json.optString("language", null);
				result.options = json.optString("options", null);
				result.sourceType = json.optString("sourceType", null);
				result.sourceUrl = json.optString("sourceUrl", null);
				result.files = readArray(json.optJSONArray("files"));
				result.descriptions = readArray(json.optJSONArray("descriptions"));
				result.titles = readArray(json.optJSONArray("titles"));
				result.trackTypes = readArray(json.optJSONArray("trackTypes"));

				// tracks, each track's type and currentIndex are required: the get methods throw
				// JSONException when they are missing.
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); ++i)
				{
					JSONObject track = tracks.getJSONObject(i);
					// type must be a TrackType constant name, because save writes it with name().
					AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null), track.optString("description", null), TrackType.valueOf(track.getString("type")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					result.items.add(item);
				}
				// Set directly, without a range check against the tracks just read.
				result.currentIndex = json.getInt("currentIndex");
				return result;
			}
			catch (JSONException | IllegalArgumentException e)
			{
				throw new IOException(e);
			}
		}

		// writes the playlist with the current time
		public void save(Context context, String filename) throws IOException
		{
			setState(LoaderState.WRITING);
			try
			{
				JSONObject out = new JSONObject();
				// JSONObject.put with a null value removes the key, so null fields are simply
				// absent from the file.
				out.put("id", playlist.id);
				out.put("name", playlist.name);
				out.put("folder", playlist.folder);
				out.put("ownerClassName", playlist.ownerClassName);
				// nameOf maps a null enum to null, so the key is left out and parse keeps the
				// default.
				out.put("expandMode", nameOf(playlist.expandMode));
				out.put("shuffleMode", nameOf(playlist.shuffleMode));
				out.put("repeatMode", nameOf(playlist.repeatMode));
				out.put("playerState", nameOf(playlist.playerState));
				out.put("description", playlist.description);
				out.put("category", playlist.category);
				out.put("author", playlist.author);
				out.put("artwork", playlist.artwork);
				out.put("language", playlist.language);
				out.put("options", playlist.options);
				out.put("sourceType", playlist.sourceType);
				out.put("sourceUrl", playlist.sourceUrl);
				out.put("files", writeArray(playlist.files));
				out.put("descriptions", writeArray(playlist.descriptions));
				out.put("titles", writeArray(playlist.titles));
				out.put("trackTypes", writeArray(playlist.trackTypes));
				out.put("currentIndex", playlist.currentIndex);

				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					JSONObject track = new JSONObject();
					track.put("uri", item.uri);
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("type", item.type.name());
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					tracks.put(track);
				}
				out.put("tracks", tracks);

				// The same time goes into the file and, only after the write succeeds, into
				// lastModified, so the two match.
				long now = System.currentTimeMillis();
				out.put("savedAt", now);

				// Checked once, after the JSON is built and before the file is opened, so a cancel
				// leaves an existing file untouched; once writing has started it is not stopped.
				// The InterruptedIOException is caught below as an IOException, and setState keeps
				// CANCELLED.
				if (isCancelled())
				{
					throw new InterruptedIOException("saving cancelled");
				}
				// MODE_PRIVATE replaces any earlier file with the same name.
				OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try
				{
					stream.write(out.toString().getBytes("UTF-8"));
				}
				finally
				{
					stream.close();
				}
				lastModified = now;
				setState(LoaderState.DONE);
			}
			catch (JSONException e)
			{
				setState(LoaderState.FAILED);
				throw new IOException(e);
			}
			catch (IOException e)
			{
				setState(LoaderState.FAILED);
				throw e;
			}
		}

		private static String nameOf(Enum<?> value)
		{
			return (value != null) ? value.name() : null;
		}

		private static JSONArray writeArray(String[] values)
		{
			// A null array is returned as null, so put drops the key and readArray gives null
			// back.
			if (values == null)
			{
				return null;
			}
			JSONArray array = new JSONArray();
			for (String value : values)
			{
				array.put(value);
			}
			return array;
		}

		private static String[] readArray(JSONArray array) throws JSONException
		{
			if (array == null)
			{
				return null;
			}
			String[] values = new String[array.length()];
			for (int i = 0; i < values.length; ++i)
			{
				values[i] = array.getString(i);
			}
			return values;
		}
	}
}
