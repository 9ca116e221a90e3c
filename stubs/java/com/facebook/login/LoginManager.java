// Stand-in for the Facebook SDK's com.facebook.login.LoginManager. Logging in shows no screen: the
// registered callback gets onSuccess on the main thread, with a token made from the e-mail of the system
// property "stub.facebook.email" ("facebook:" + e-mail, by default facebook:parent@example.com), which the
// backend stand-in takes as the social identity.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

	private static final LoginManager instance = new LoginManager();

	/** The callback registered last: that of the newest login screen. */
	private volatile FacebookCallback<LoginResult> callback;

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		final FacebookCallback<LoginResult> target = callback;
		if (target == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String email = System.getProperty("stub.facebook.email", "parent@example.com");
				target.onSuccess(new LoginResult(new AccessToken("facebook:" + email)));
			}
		});
	}

	/**
	 * Empty here; the SDK's logOut clears the current access token and profile.
	 */
	public void logOut() {
	}
}
