// Stand-in for the Facebook SDK's com.facebook.GraphRequest. A "me" request answers, on the main thread,
// with the stand-in user: id, name and the e-mail of the system property "stub.facebook.email" (by
// default parent@example.com).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final GraphJSONObjectCallback callback;

	private GraphRequest(GraphJSONObjectCallback callback) {
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(callback);
	}

	/** The answer always holds id, name and email, whichever fields are asked for. */
	public void setParameters(Bundle parameters) {
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String email = System.getProperty("stub.facebook.email", "parent@example.com");
				JSONObject me = new JSONObject();
				try {
					// Unlike Facebook's real user id, this is the e-mail's non-negative hash, the
					// same for one e-mail.
					me.put("id", Integer.toString(email.hashCode() & 0x7fffffff));
					me.put("name", email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@')));
					me.put("email", email);
				} catch (JSONException e) {
					throw new FacebookException(e.getMessage());
				}
				callback.onCompleted(me, new GraphResponse());
			}
		});
	}
}
