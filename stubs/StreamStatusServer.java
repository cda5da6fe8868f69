// Stand-in for a live stream server's status page: serves a SHOUTcast-style /7.html on 127.0.0.1 with the values it is given.
package com.ixmevan.suaraayamhutanringtones;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Run: java stubs/StreamStatusServer.java PORT CURRENT STATUS PEAK MAX UNIQUE BITRATE TITLE...
 * e.g. 8001 3 1 10 100 2 128 Artist - Song; then a stream http://127.0.0.1:8001/stream has stats.
 * Every other path answers 404.
 */
public class StreamStatusServer
{
	private final ServerSocket serverSocket;
	private final String page;

	/**
	 * Starts serving at once on 127.0.0.1:port (0 picks a free port). stats are the seven fields
	 * of the page: current, status, peak, max, unique, bitrate, song title.
	 */
	public static StreamStatusServer start(int port, String... stats) throws IOException
	{
		return new StreamStatusServer(port, String.join(",", stats));
	}

	private StreamStatusServer(int port, String line) throws IOException
	{
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		page = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + line.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</body></html>";

		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				serve();
			}
		}, "StreamStatusServer");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort()
	{
		return serverSocket.getLocalPort();
	}

	/**
	 * A stream uri on this server, whose status page is this one.
	 */
	public String getStreamUri()
	{
		return "http://127.0.0.1:" + getPort() + "/stream";
	}

	/**
	 * Closes the port; from now on connections are refused.
	 */
	public void stop()
	{
		try
		{
			serverSocket.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private void serve()
	{
		while (!serverSocket.isClosed())
		{
			try (Socket socket = serverSocket.accept())
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
				String requestLine = reader.readLine();
				String header;

				do
				{
					header = reader.readLine();
				}
				while (header != null && header.length() > 0);

				boolean found = requestLine != null && requestLine.startsWith("GET /7.html ");
				byte[] body = (found ? page : "<html><body>Not found</body></html>").getBytes("UTF-8");
				OutputStream out = socket.getOutputStream();
				out.write(((found ? "HTTP/1.0 200 OK" : "HTTP/1.0 404 Not Found") + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
				out.write(body);
				out.flush();
			}
			catch (IOException e)
			{
				// A closed server socket ends the loop; a broken client connection is dropped.
			}
		}
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length < 8)
		{
			System.err.println("usage: StreamStatusServer PORT CURRENT STATUS PEAK MAX UNIQUE BITRATE TITLE...");
			System.exit(2);
		}

		String[] stats = new String[7];
		System.arraycopy(args, 1, stats, 0, 6);
		stats[6] = String.join(" ", java.util.Arrays.copyOfRange(args, 7, args.length));
		StreamStatusServer server = start(Integer.parseInt(args[0]), stats);
		System.out.println("Status page at http://127.0.0.1:" + server.getPort() + "/7.html; stream uri " + server.getStreamUri());
		Thread.currentThread().join();
	}
}
