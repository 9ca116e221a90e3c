/*
 * Keeps the server's cookies by name and sends them back: storeFrom reads every Set-Cookie header
 * of a response, and applyTo joins the stored pairs into one Cookie request header. Both lock the
 * instance, so one store can serve several threads.
 */
package tr.com.obbetec.core.util;

import java.net.HttpCookie;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cookies the server set (the login session among them), sent back on every later request.
 */
public class CookieStore
{
	private final Map<String, String> cookies = new LinkedHashMap<String, String>();

	public synchronized void applyTo(URLConnection conn)
	{
		StringBuilder header = new StringBuilder();
		for (Map.Entry<String, String> cookie : cookies.entrySet())
		{
			if (header.length() > 0)
				header.append("; ");
			header.append(cookie.getKey()).append('=').append(cookie.getValue());
		}
		if (header.length() > 0)
			conn.setRequestProperty("Cookie", header.toString());
	}

	public synchronized void storeFrom(URLConnection conn)
	{
		for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet())
		{
			if (field.getKey() == null || !field.getKey().equalsIgnoreCase("Set-Cookie"))
				continue;
			for (String value : field.getValue())
				for (HttpCookie cookie : HttpCookie.parse(value))
				{
					// An expired cookie, such as one with Max-Age=0, deletes the stored cookie of
					// that name. A fresh value replaces the old one but keeps its place in the
					// header order.
					if (cookie.hasExpired())
						cookies.remove(cookie.getName());
					else
						cookies.put(cookie.getName(), cookie.getValue());
				}
		}
	}
}
