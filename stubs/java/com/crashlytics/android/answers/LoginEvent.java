// Stand-in for Crashlytics' com.crashlytics.android.answers.LoginEvent (not on Maven Central).
package com.crashlytics.android.answers;

public class LoginEvent extends AnswersEvent<LoginEvent> {

	/**
	 * Nothing is kept.
	 */
	public LoginEvent putMethod(String loginMethod) {
		return this;
	}

	public LoginEvent putSuccess(boolean loginSucceeded) {
		return this;
	}
}
