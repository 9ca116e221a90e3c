// Stand-in for Crashlytics' com.crashlytics.android.answers.CustomEvent (not on Maven Central).
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {

	private final String eventName;

	public CustomEvent(String eventName) {
		this.eventName = eventName;
	}
}
