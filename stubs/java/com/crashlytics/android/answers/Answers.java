// Stand-in for Crashlytics' com.crashlytics.android.answers.Answers (not on Maven Central). Events are dropped.
package com.crashlytics.android.answers;

public class Answers {

	private static final Answers instance = new Answers();

	public static Answers getInstance() {
		return instance;
	}

	public void logContentView(ContentViewEvent event) {
	}

	public void logLogin(LoginEvent event) {
	}

	public void logSignUp(SignUpEvent event) {
	}

	public void logCustom(CustomEvent event) {
	}
}
