// Stand-in for Crashlytics' com.crashlytics.android.answers.SignUpEvent (not on Maven Central).
package com.crashlytics.android.answers;

public class SignUpEvent extends AnswersEvent<SignUpEvent> {

	public SignUpEvent putMethod(String signUpMethod) {
		customAttributes.put("method", signUpMethod);
		return this;
	}

	public SignUpEvent putSuccess(boolean signUpSucceeded) {
		customAttributes.put("success", signUpSucceeded);
		return this;
	}
}
