package tr.com.obbetec.core;

import java.util.List;

import standin.VmsStandIn;
import tr.com.obbetec.core.util.CookieStore;
import tr.com.obbetec.core.util.HttpClient;
import tr.com.obbetec.core.util.ResponseParser;
import tr.com.obbetec.core.util.VmsClient;

/** Starts the backend stand-in once and signs test users in, as the app does. */
public final class Backend {
	private Backend() {
	}

	/** Starts the stand-in and drops the session cookie an earlier test left. */
	public static void start() throws Exception {
		VmsStandIn.start();
		HttpClient.cookies = new CookieStore();
	}

	/** Adds a verified account and logs in with it; returns the user id the app keeps. */
	public static String login(String email) {
		VmsStandIn.addAccount(email, "pw", true);
		return VmsClient.login(email, "pw");
	}

	/** The status of a plain reply ("success" or a negative code). */
	public static String status(String reply) {
		List<?> results = ResponseParser.parseResponse(reply, 0);
		return (String) results.get(0);
	}
}
