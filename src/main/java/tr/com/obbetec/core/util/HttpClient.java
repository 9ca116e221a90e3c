/*
 * Sends form-encoded HTTPS POST requests and returns the response body as one string, carrying
 * cookies between requests through a single shared store. postRequest encodes the parameters and
 * opens the connection with openSecureConnection, which applies the stored cookies, the timeouts
 * and the default TLS socket factory. It then adds Basic authentication when credentials are
 * given, writes the body and reads either the success stream or the error stream. Finally it calls
 * closeConnection, which saves response cookies before disconnecting, and logs how long each phase
 * took.
 */
package tr.com.obbetec.core.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpClient
{
	/**
	 * Shared by every call in the process: openSecureConnection reads cookies from it and
	 * closeConnection writes into it, so cookies set by one response go out with the next request.
	 */
	public static CookieStore	cookies	= new CookieStore();

	/**
	 * Only prepares the connection; nothing goes over the network until the caller writes output
	 * or asks for the response code. A non-https URL fails the cast with ClassCastException.
	 */
	public static HttpsURLConnection openSecureConnection(String urlString) throws IOException
	{
		HttpsURLConnection conn = null;
		URL url = new URL(urlString);

		conn = (HttpsURLConnection) url.openConnection();
		conn.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
		// Cookies, timeouts and caching are request settings, so they must be applied here, before
		// the connection is actually made.
		cookies.applyTo(conn);
		conn.setConnectTimeout(ServerConstants.connectTimeoutMs);
		conn.setReadTimeout(ServerConstants.readTimeoutMs);
		conn.setUseCaches(true);

		return conn;
	}

	/**
	 * A null connection is ignored. Cookies are stored before disconnect so the response headers
	 * are still readable.
	 */
	public static void closeConnection(HttpURLConnection conn) throws IOException
	{
		if (conn != null)
		{
			if (cookies != null)
				cookies.storeFrom(conn);

			conn.disconnect();
		}
	}

	/**
	 * Returns the body with line breaks removed for any status code, or null if anything throws.
	 * paramvaluePairs alternates name and value; an odd count makes i + 1 run past the end, which
	 * is caught below and also yields null.
	 */
	public static String postRequest(String urlString, String username, String password, String... paramvaluePairs)
	{
		StringBuilder data = new StringBuilder("");
		StringBuilder xmlString = new StringBuilder("");
		
		long begin,connected,authorized,sent,answered,end;
		
		try
		{
			HttpsURLConnection conn = null;

			// Each name and value is URL-encoded, and '&' goes only between pairs: ("a","1","b","x
			// y") gives a=1&b=x+y.
			for (int i = 0; i < paramvaluePairs.length; i += 2)
			{
				data.append(URLEncoder.encode(paramvaluePairs[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(paramvaluePairs[i + 1], "UTF-8"));
				if (i < paramvaluePairs.length - 2)
					data.append('&');
			}

			Logger.logInfo("REQUESTS", urlString + '?' + data);
			
			begin = System.currentTimeMillis();
			conn = HttpClient.openSecureConnection(urlString);
			connected = System.currentTimeMillis();

			// The Basic header is added only when both parts are non-null; it is the Base64 of
			// "username:password".
			if (username != null && password != null)
			{
				String userPassword = username + ':' + password;
				String encoding = org.apache.commons.codec.binary.Base64.encodeBase64String(userPassword.getBytes());
				conn.setRequestProperty("Authorization", "Basic " + encoding);
			}
			authorized = System.currentTimeMillis();
			
			conn.setDoOutput(true);
			conn.setDoInput(true);

			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(data.toString());
			wr.flush();
			wr.close();
			sent = System.currentTimeMillis();
			
			// Asking for the code sends the request and reads the status line; each timestamp
			// marks the end of one phase for the breakdown below.
			int statusCode = conn.getResponseCode();
			Logger.logDebug("REQUESTS", "Response code: " + statusCode);

			answered = System.currentTimeMillis();
			
			// Only exactly 200 reads the normal stream; every other status, including other 2xx
			// codes, reads the error stream.
			if (statusCode == HttpsURLConnection.HTTP_OK)
			{
				InputStreamReader isr = new InputStreamReader(conn.getInputStream());
				BufferedReader rd = new BufferedReader(isr, 8);

				String line;
				while ((line = rd.readLine()) != null)
					xmlString.append(line);
				rd.close();
				conn.getInputStream().close();
			}
			else
			{
				InputStreamReader isr = new InputStreamReader(conn.getErrorStream());
				BufferedReader rd = new BufferedReader(isr, 8);

				String line;
				while ((line = rd.readLine()) != null)
					xmlString.append(line);
				rd.close();
				conn.getErrorStream().close();
			}
			HttpClient.closeConnection(conn);
			end = System.currentTimeMillis();
		}
		catch (InterruptedIOException ex)
		{
			Logger.logError("REQUESTS", "ERROR ON REQUEST :" + ex.getMessage());
			return null;
		}
		catch (Exception e)
		{
			Logger.logException(e);
			Logger.logError("REQUESTS", "ERROR ON REQUEST :" + e.getMessage());
			return null;
		}
		// Reached only when the try block finished, so every timestamp has been set.
		String response = xmlString.toString();
        // Timing breakdown: total(connect-auth-send-receive-close)
        long total = System.currentTimeMillis() - begin;
        long con = connected-begin;
        long auth = authorized-connected;
        long send = sent-authorized;
        long rec = answered-sent;
        long close = end-answered;
        // The breakdown is logged as a warning when the total exceeds one second (1500 ms warns,
        // 1000 ms does not), and otherwise at debug level.
        if(total>1000)
        	Logger.logWarn("REQUESTS", "Response time :" + total + '(' + con + '-' + auth + '-' + send + '-' + rec + '-' + close +')');
        else
        	Logger.logDebug("REQUESTS", "Response time :" + total + '(' + con + '-' + auth + '-' + send + '-' + rec + '-' + close +')');
        Logger.logVerbose("REQUESTS", "Response: " + response);
		return response;
	}
}
