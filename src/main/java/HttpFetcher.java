import java.io.InputStream;
import java.io.InterruptedIOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpFetcher extends Thread {

	private Callback handler;
	/**
	 * This flag is shared by all instances. While one fetch runs, another run returns at once
	 * without calling its handler.
	 */
	public static boolean running = false;

	public HttpConnection connection;
	private StringBuffer baseUrl = new StringBuffer();
	private StringBuffer queryParams = new StringBuffer();
	StringBuffer result = new StringBuffer();


	public HttpFetcher(Callback h)
	{
		handler = h;
	}


	public void startFetch()
	{
		// This runs this object's run() on a new thread.
		new Thread(this).start();
	}


	public void setExtra(String k, String v)
	{

	}


	public void setUrl(String s)
	{
		baseUrl.setLength(0);
		baseUrl.append(s);
	}


	public void setQuery(String s)
	{
		queryParams.setLength(0);
		if (s != null)
			queryParams.append(s);
	}


	public void destroy()
	{
		result = null;
		baseUrl = null;
		queryParams = null;
		connection = null;
		handler = null;
	}


	public void run() {
		if (running)
			return;

		running = true;
		StringBuffer response = new StringBuffer();
		connection = null;
		InputStream is = null;
		
		synchronized (this)
			{
			try	{
				StringBuffer url = new StringBuffer();
				url.append(baseUrl);
				// "?" is added only when a query is set.
				if (queryParams.length() > 0) {
					url.append("?");
					url.append(queryParams);
				}

				connection = (HttpConnection)Connector.open(url.toString());
				if (connection != null) {
					connection.setRequestMethod(HttpConnection.GET);
					is = connection.openInputStream();
					long dataLength = connection.getLength();

					// With a known length, exactly that many bytes are read; otherwise reading
					// continues until end of stream. Each byte becomes one char, with no charset
					// decoding. A body shorter than its length ends at end of stream.
					int currentByte;
					if (dataLength > 0) {
						while (dataLength > 0 && (currentByte = is.read()) != -1) {
							response.append((char)currentByte);
							dataLength--;
						}
					} else {
						while ((currentByte = is.read()) != -1)  {
							response.append((char)currentByte);
						}
					}
				}
			}
			catch(InterruptedIOException io) {
				// This is the timeout marker, appended after any data already read.
				// InterruptedIOException and ConnectionNotFoundException must be caught before
				// Exception, which gives EX_IO for any other failure, such as a malformed URL.
				response.append("EX_TO");
			} catch (ConnectionNotFoundException cnf)	{
				response.append("EX_NC");
			}	catch (Exception ioe)	{
				response.append("EX_IO");
			}
		}

		try	{
			if (connection != null)
				this.connection.close();

			if (is != null)
				is.close();

			is = null;
			this.connection = null;
		}	catch (Exception exe)	{
		}
		
		running = false;
		handler.onResponse(response);
	}

}
