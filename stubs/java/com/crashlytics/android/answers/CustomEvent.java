// Stand-in for Crashlytics' com.crashlytics.android.answers.CustomEvent (not on Maven Central).
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {

	/**
	 * The name is dropped.
	 */
	public CustomEvent(String eventName) {
	}
}
