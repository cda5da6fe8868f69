package com.ixmevan.suaraayamhutanringtones;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gets the listener stats of a live stream from the SHOUTcast-style status page 7.html of the
 * stream's server. Its body is one line:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 */
public class RemoteInfoTask extends TrackInfoTask<String>
{
	/** The server answered, but not with a status page. */
	public static final int ERROR_NOT_STATUS_PAGE = -1;
	/** The stream uri names no http(s) server, so there is no status page to ask. */
	public static final int ERROR_BAD_URI = -3;
	/** No answer at all (refused, timed out); unlike -1 and -3 worth another try. */
	private static final int ERROR_NO_ANSWER = -2;

	private static final int TIMEOUT_MS = 10000;
	// The page is a few hundred characters; a server that sends its stream instead is cut off here.
	private static final int MAX_PAGE_CHARS = 8192;
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final TrackCallback callback;
	private String streamUri;
	private ListenerStats stats;
	private int errorCode;

	/**
	 * Answered once on the main thread. On failure html is the stream uri whose status page
	 * failed, so a screen can keep it (codes -1 and -3) and not ask that stream again; code is
	 * one of the ERROR_ constants or the server's HTTP status.
	 */
	public interface TrackCallback
	{
		void onListenerStats(ListenerStats stats);

		void onError(String html, int code);
	}

	public RemoteInfoTask(TrackCallback callback)
	{
		this.callback = callback;
	}

	@Override
	void load(String uri)
	{
		streamUri = uri;
		URL statusUrl;

		try
		{
			// The stream's path is dropped: http://host:8000/;stream.mp3 asks http://host:8000/7.html.
			URL url = new URL(uri);

			if (!("http".equals(url.getProtocol()) || "https".equals(url.getProtocol())) || url.getHost().length() == 0)
			{
				errorCode = ERROR_BAD_URI;
				return;
			}

			statusUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
		}
		catch (MalformedURLException e)
		{
			errorCode = ERROR_BAD_URI;
			return;
		}

		HttpURLConnection connection = null;

		try
		{
			connection = (HttpURLConnection)statusUrl.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// A SHOUTcast 1 server sends the status page only to browsers and the stream to
			// everyone else.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");

			// An answer that is not HTTP at all (a stream's "ICY 200 OK") gives -1 here.
			int code = connection.getResponseCode();

			if (code != HttpURLConnection.HTTP_OK)
			{
				errorCode = code;
				return;
			}

			stats = parse(readPage(connection));

			if (stats == null)
			{
				errorCode = ERROR_NOT_STATUS_PAGE;
			}
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
			errorCode = ERROR_NO_ANSWER;
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	@Override
	void answer()
	{
		if (stats != null)
		{
			callback.onListenerStats(stats);
		}
		else
		{
			callback.onError(streamUri, errorCode);
		}
	}

	private static String readPage(HttpURLConnection connection) throws IOException
	{
		StringBuilder page = new StringBuilder();
		char[] buffer = new char[1024];

		try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8"))
		{
			int count;

			while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1)
			{
				page.append(buffer, 0, count);
			}
		}

		return page.toString();
	}

	/**
	 * The stats in the page's body, or null when it holds no such line.
	 */
	static ListenerStats parse(String page)
	{
		Matcher body = BODY.matcher(page);

		if (!body.find())
		{
			return null;
		}

		// At most seven fields, since the song title may hold commas itself.
		String[] fields = body.group(1).trim().split(",", 7);

		if (fields.length < 7)
		{
			return null;
		}

		try
		{
			// The title comes HTML-escaped ("Tom &amp; Jerry").
			return new ListenerStats(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), Html.fromHtml(fields[6]).toString().trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
