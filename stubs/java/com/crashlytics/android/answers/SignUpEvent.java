// Stand-in for Crashlytics' com.crashlytics.android.answers.SignUpEvent (not on Maven Central).
package com.crashlytics.android.answers;

public class SignUpEvent extends AnswersEvent<SignUpEvent> {

	/**
	 * Nothing is kept.
	 */
	public SignUpEvent putMethod(String signUpMethod) {
		return this;
	}

	public SignUpEvent putSuccess(boolean signUpSucceeded) {
		return this;
	}
}
