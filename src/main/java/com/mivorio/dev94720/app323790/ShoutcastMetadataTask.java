package com.mivorio.dev94720.app323790;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the statistics line of a stream's Shoutcast server (/7.html on the stream's host and port).
 */
public class ShoutcastMetadataTask extends TrackInfoTask<String>
{
	public ShoutcastMetadataTask(Listener listener)
	{
		super(listener);
	}

	@Override
	protected ShoutcastMetadata doInBackground(String... urls)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
			// Shoutcast servers answer 7.html only to browsers; others get the stream itself.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while(!isCancelled() && ((count = in.read(buffer)) != -1))
				out.write(buffer, 0, count);
			in.close();
			return ShoutcastMetadata.parse(out.toString("UTF-8"));
		}
		catch(IOException e)
		{
			return null;
		}
		finally
		{
			if(connection != null)
				connection.disconnect();
		}
	}
}
