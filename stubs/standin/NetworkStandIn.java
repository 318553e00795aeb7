/*
 * STAND-IN: the network. The Facebook, Twitter and other-apps-list servers can't be reached here,
 * so this URLStreamHandlerFactory, installed once per JVM by the start and the tests, routes
 * graph.facebook.com, api.twitter.com and the other-apps list's host to in-process stand-ins that
 * answer through an HttpURLConnection; any other address fails as offline.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.zip.GZIPInputStream;

public class NetworkStandIn implements URLStreamHandlerFactory
{
	/** A server stand-in: answers one request from its own state. */
	public interface Server
	{
		Answer answer(String method, URL url, String authorization, Map<String, String> params, Map<String, byte[]> files) throws IOException;
	}
	
	public static class Answer
	{
		final int code;
		final String contentType;
		final byte[] body;
		
		public Answer(int code, String contentType, String body)
		{
			this.code = code;
			this.contentType = contentType;
			this.body = body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		}
	}
	
	public static final FacebookGraphStandIn facebook = new FacebookGraphStandIn();
	public static final TwitterStandIn twitter = new TwitterStandIn();
	/** What the other-apps list's address serves; null answers 404. */
	public static String otherAppsList;
	public static final String OTHER_APPS_HOST = "www.apps.example";
	
	/** System property that holds the route to the stand-ins of the class loader installed last. */
	private static final String ROUTE = "standin.NetworkStandIn.route";
	
	/**
	 * Java takes one factory per JVM, while each Robolectric sandbox loads these classes anew: the
	 * factory therefore asks the route, a JDK type, that the latest install left.
	 */
	public static synchronized void install()
	{
		Function<URL, URLConnection> route = new Function<URL, URLConnection>()
		{
			@Override
			public URLConnection apply(URL url)
			{
				try
				{
					return new Connection(url, getServer(url.getHost()));
				}
				catch (IOException e)
				{
					throw new UncheckedIOException(e);
				}
			}
		};
		System.getProperties().put(ROUTE, route);
		try
		{
			URL.setURLStreamHandlerFactory(new NetworkStandIn());
		}
		catch (Error alreadyInstalled)
		{
		}
	}
	
	@Override
	public URLStreamHandler createURLStreamHandler(String protocol)
	{
		if (!protocol.equals("http") && !protocol.equals("https"))
			return null;
		return new URLStreamHandler()
		{
			@Override
			@SuppressWarnings("unchecked")
			protected URLConnection openConnection(URL url) throws IOException
			{
				try
				{
					return ((Function<URL, URLConnection>) System.getProperties().get(ROUTE)).apply(url);
				}
				catch (UncheckedIOException offline)
				{
					throw offline.getCause();
				}
			}
			
			@Override
			protected URLConnection openConnection(URL url, Proxy proxy) throws IOException
			{
				return openConnection(url);
			}
		};
	}
	
	private static Server getServer(String host) throws IOException
	{
		if (host.equals("graph.facebook.com"))
			return facebook;
		if (host.equals("api.twitter.com"))
			return twitter;
		if (host.equals(OTHER_APPS_HOST))
			return new Server()
			{
				@Override
				public Answer answer(String method, URL url, String authorization, Map<String, String> params, Map<String, byte[]> files)
				{
					return otherAppsList == null ? new Answer(404, "text/plain", "Not found") : new Answer(200, "text/xml", otherAppsList);
				}
			};
		throw new IOException("offline: " + host);
	}
	
	/** Form fields of a query string or an url-encoded body. */
	static void parseForm(String form, Map<String, String> params) throws UnsupportedEncodingException
	{
		if (form == null)
			return;
		for (String pair : form.split("&"))
		{
			int equals = pair.indexOf('=');
			if (equals > 0)
				params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
		}
	}
	
	/** Fields and files of a multipart/form-data body. */
	static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) throws UnsupportedEncodingException
	{
		String content = new String(body, "ISO-8859-1");
		for (String part : content.split("--" + boundary))
		{
			int headerEnd = part.indexOf("\r\n\r\n");
			int nameStart = part.indexOf("name=\"");
			if (headerEnd < 0 || nameStart < 0 || nameStart > headerEnd)
				continue;
			String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
			String value = part.substring(headerEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			if (part.substring(0, headerEnd).contains("filename="))
				files.put(name, value.getBytes("ISO-8859-1"));
			else
				params.put(name, new String(value.getBytes("ISO-8859-1"), "UTF-8"));
		}
	}
	
	/** The request is answered when its response is first read. */
	private static class Connection extends HttpURLConnection
	{
		private final Server server;
		private final ByteArrayOutputStream requestBody = new ByteArrayOutputStream();
		private Answer answer;
		
		Connection(URL url, Server server)
		{
			super(url);
			this.server = server;
		}
		
		/**
		 * Does nothing, unlike the JDK's HttpURLConnection, which opens the connection here; in
		 * this class the request is answered only when the response is first read.
		 */
		@Override
		public void connect()
		{
		}
		
		@Override
		public void disconnect()
		{
		}
		
		@Override
		public boolean usingProxy()
		{
			return false;
		}
		
		/**
		 * Returns the buffer without checking doOutput, whereas the JDK's HTTP connection throws
		 * ProtocolException when doOutput is false.
		 */
		@Override
		public OutputStream getOutputStream()
		{
			return requestBody;
		}
		
		private Answer getAnswer() throws IOException
		{
			if (answer == null)
			{
				Map<String, String> params = new LinkedHashMap<String, String>();
				Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
				parseForm(url.getQuery(), params);
				byte[] body = requestBody.toByteArray();
				if (body.length > 0 && "gzip".equals(getRequestProperty("Content-Encoding")))
					body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
				String contentType = getRequestProperty("Content-Type");
				if (contentType != null && contentType.startsWith("multipart/form-data"))
					parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), params, files);
				else
					parseForm(new String(body, "UTF-8"), params);
				answer = server.answer(getRequestMethod(), url, getRequestProperty("Authorization"), params, files);
			}
			return answer;
		}
		
		@Override
		public int getResponseCode() throws IOException
		{
			return getAnswer().code;
		}
		
		@Override
		public InputStream getInputStream() throws IOException
		{
			// Any code of 400 or above throws FileNotFoundException here, while the JDK throws
			// that only for 404 and 410 and a plain IOException for other error codes.
			if (getAnswer().code >= 400)
				throw new FileNotFoundException(url.toString());
			return new ByteArrayInputStream(answer.body);
		}
		
		@Override
		public InputStream getErrorStream()
		{
			try
			{
				return getAnswer().code >= 400 ? new ByteArrayInputStream(answer.body) : null;
			}
			catch (IOException e)
			{
				return null;
			}
		}
		
		@Override
		public String getHeaderField(String name)
		{
			try
			{
				return "Content-Type".equalsIgnoreCase(name) ? getAnswer().contentType : null;
			}
			catch (IOException e)
			{
				return null;
			}
		}
	}
}
