package com.ixmevan.suaraayamhutanringtones;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is the asset file name (relative to the playlist's folder) or a
 * URL, and is also the track's cache key.
 */
public class AudioItem
	implements Parcelable
{
	// shared sentinel, matches no real item
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	public String title;
	public String description;
	public String uri;
	public String artist;
	public String album;
	public String year;
	public TrackType type;

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};

	public AudioItem(String uri, String title, String description, TrackType type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty()
	{
		return EMPTY;
	}

	// null-safe isSameAs; two nulls are the same
	public static boolean areSame(AudioItem a, AudioItem b)
	{
		return (a == null) ? (b == null) : a.isSameAs(b);
	}

	public boolean isSameAs(AudioItem other)
	{
		return other != null && this != EMPTY && other != EMPTY && type == other.type
			&& TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
			&& TextUtils.equals(description, other.description);
	}

	// a file under assets/<folder>/
	public boolean isAsset()
	{
		return type == TrackType.ASSET;
	}

	// a URL, worth appending to the share text
	public boolean isShareable()
	{
		return type != TrackType.ASSET;
	}

	// a remote http(s) file the cache can download; callers also exclude live streams
	public boolean isDownloadable()
	{
		return type != TrackType.ASSET && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}
}
