package com.ixmevan.suaraayamhutanringtones;

/**
 * Tags read from a track's file. A tag the file lacks is null.
 */
public class TrackDetails
{
	public final String title;
	public final String artist;
	public final String album;
	public final String year;

	TrackDetails(String title, String artist, String album, String year)
	{
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
